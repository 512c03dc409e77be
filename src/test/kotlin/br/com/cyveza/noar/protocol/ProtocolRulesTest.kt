/*
 * Tests the shared protocol rules against one fixed studio: patching state, reconciling the saved
 * config, filling the deck, fader curves, pairing proofs and the JSON wire names. The fixture has
 * three scenes, the last one nested, with Cam on program and Logo visible in it, plus one MIC and
 * one DESKTOP channel. Refs can be matched by id or by name. A name-only ref still finds its
 * scene, and an id match carries the studio's current name into the saved config.
 */
package br.com.cyveza.noar.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolRulesTest {
    /**
     * Every ref gets both an id and a name, with the id built as id-<name>, so id and name matches
     * agree throughout the fixture.
     */
    private fun ref(n: String) = EngineRef(id = "id-$n", name = n)
    private val cam = Scene(ref("Cam"), items = listOf(SceneItem(ref("Logo"), "1", true)))
    private val slides = Scene(ref("Slides"))
    /**
     * Nested scenes are hidden in the mesa by default, left out of mesaScenes and never reported
     * as new, as the tests below assert.
     */
    private val nested = Scene(ref("Lower third"), nested = true)
    private val mic = AudioChannel(ref("Mic"), AudioKind.MIC, 0.5f, false)
    private val desk = AudioChannel(ref("Desktop"), AudioKind.DESKTOP, 1f, false)
    private val state = StudioState(scenes = listOf(cam, slides, nested), program = cam.ref, audio = listOf(mic, desk))

    @Test
    fun patchesChangeOnlyWhatTheyName() {
        // Six patches are applied in one call, and each should touch only the field it names. The
        // desk channel, the stream and the program must come out unchanged.
        val s = state.apply(
            listOf(
                StatePatch.StudioMode(true),
                StatePatch.Preview(slides.ref),
                StatePatch.ItemVisible(EngineRef(name = "Cam"), "1", false),
                StatePatch.Audio(mic.copy(muted = true)),
                StatePatch.Record(OutputState(OutputPhase.ON, 1000)),
                StatePatch.Transition(TransitionInfo("Fade", 300)),
            ),
        )
        assertEquals(slides.ref, s.preview)
        assertFalse(s.scenes[0].items[0].visible)
        assertTrue(s.channel(mic.ref)!!.muted)
        assertFalse(s.channel(desk.ref)!!.muted)
        // A Record patch in OutputPhase.ON makes record.active true, while stream was never
        // patched and stays inactive.
        assertTrue(s.record.active)
        assertFalse(s.stream.active)
        assertEquals("Fade", s.transition?.name)
        // Leaving studio mode drops the preview.
        assertNull(s.apply(StatePatch.StudioMode(false)).preview)
        // None of the patches above named the program, so it is still Cam.
        assertEquals(cam.ref, s.program)
    }

    @Test
    fun firstRunPicksMicsAndHidesNestedScenes() {
        // An empty EngineConfig counts as a first run. Every scene goes into the mesa in studio
        // order, visible unless nested, and only MIC channels go to quick.
        val r = Reconciler.reconcile(EngineConfig(), state)
        assertEquals(listOf(true, true, false), r.config.mesa.map { it.visible })
        assertEquals(listOf(mic.ref), r.config.quick)
        // On a first run nothing is reported as new.
        assertTrue(r.newScenes.isEmpty())
        assertEquals(listOf(cam, slides), Reconciler.mesaScenes(r.config, state))
    }

    @Test
    fun laterRunKeepsSavedOrderAndReportsNewScenes() {
        // The saved config lists Slides first and Cam, hidden, under the outdated name Old cam.
        // The mixer knows only Desktop, and deck slot 0 cuts to Old cam, with 23 nulls making 24
        // slots.
        val saved = EngineConfig(
            mesa = listOf(ListEntry(slides.ref, true), ListEntry(EngineRef("id-Cam", "Old cam"), false)),
            mixer = listOf(ListEntry(desk.ref, true)),
            deck = listOf(DeckButton(action = DeckAction.SceneCut(EngineRef("id-Cam", "Old cam")))) + List(23) { null },
        )
        val r = Reconciler.reconcile(saved, state)
        // Saved entries keep their order and visibility, the id match renames Old cam to Cam, and
        // the unseen nested scene is appended at the end, hidden.
        assertEquals(listOf("Slides", "Cam", "Lower third"), r.config.mesa.map { it.ref.name })
        assertEquals(listOf(true, false, false), r.config.mesa.map { it.visible })
        assertTrue(r.newScenes.isEmpty()) // the only new scene is nested
        // Mic is absent from the saved mixer, so it is reported as a new source; Desktop is
        // already known.
        assertEquals(listOf(mic.ref), r.newSources)
        // Deck actions are renamed through the same id match.
        assertEquals("Cam", (r.config.deck[0]!!.action as DeckAction.SceneCut).scene.name)
    }

    @Test
    fun fillDeckAddsMissingProgramCutsIntoFreeSlots() {
        // Cam already has a program cut in slot 0, and Slides has only a preview cut in slot 2, so
        // Slides alone lacks a program cut. Lower third is hidden in the mesa.
        val cfg = EngineConfig(
            mesa = listOf(ListEntry(cam.ref, true), ListEntry(slides.ref, true), ListEntry(nested.ref, false)),
            deck = listOf(DeckButton(action = DeckAction.SceneCut(cam.ref)), null, DeckButton(action = DeckAction.SceneCut(slides.ref, Bus.PREVIEW))) + List(21) { null },
        )
        // The missing Slides program cut lands in slot 1, the first free one, and the hidden
        // nested scene gets none, so three keys are set.
        val deck = Reconciler.fillDeckWithScenes(cfg, state).deck
        assertEquals(slides.ref, (deck[1]!!.action as DeckAction.SceneCut).scene)
        assertEquals(Bus.PROGRAM, (deck[1]!!.action as DeckAction.SceneCut).target)
        assertEquals(3, deck.count { it != null })
    }

    @Test
    fun faderCurvesRoundTrip() {
        // A half-way cubic fader reads −18.06 dB, which equals 20·log10(0.5³). IEC at 0.4 reads
        // −25 dB, and position 0 reads minus infinity.
        assertEquals(-18.06f, FaderCurve.dbOf(0.5f, FaderScale.CUBIC), 0.01f)
        assertEquals(-25f, FaderCurve.dbOf(0.4f, FaderScale.IEC), 0.001f)
        assertEquals(Float.NEGATIVE_INFINITY, FaderCurve.dbOf(0f, FaderScale.IEC))
        // Every tick of each scale maps to a position and back to within 0.01 dB, so positionOf
        // inverts dbOf at the ticks.
        for (scale in FaderScale.entries) for (t in FaderCurve.ticks(scale)) {
            assertEquals(t.toFloat(), FaderCurve.dbOf(FaderCurve.positionOf(t.toFloat(), scale), scale), 0.01f)
        }
        // Levels outside a scale's range clamp: +6 dB gives the top of the cubic fader and −200 dB
        // the bottom of the IEC one.
        assertEquals(1f, FaderCurve.positionOf(6f, FaderScale.CUBIC))
        assertEquals(0f, FaderCurve.positionOf(-200f, FaderScale.IEC))
        // meterPosition undoes obsMul at 0.5, to within 1e-5.
        assertEquals(0.5f, FaderCurve.meterPosition(FaderCurve.obsMul(0.5f)), 1e-5f)
    }

    @Test
    fun proofBindsTokenAndNonce() {
        val key = PairingCrypto.tokenKey(PairingCrypto.newToken())
        val nonce = PairingCrypto.newNonce()
        // The proof is bound to both the token key and the nonce, so changing either one makes
        // verify fail.
        val proof = PairingCrypto.proof(key, nonce)
        assertTrue(PairingCrypto.verify(key, nonce, proof))
        assertFalse(PairingCrypto.verify(key, PairingCrypto.newNonce(), proof))
        assertFalse(PairingCrypto.verify(PairingCrypto.tokenKey("other"), nonce, proof))
        // encodeKey and decodeKey round-trip the key bytes exactly.
        assertTrue(PairingCrypto.decodeKey(PairingCrypto.encodeKey(key)).contentEquals(key))
        assertTrue(Regex("\\d{6}").matches(PairingCrypto.newPairCode()))
    }

    @Test
    fun messagesUseTheWireNames() {
        // The whole JSON string is compared, so the type discriminator, the field names and their
        // order must all match the wire format.
        val hello = NoArJson.encodeToString(Message.serializer(), Message.Hello(1, "dev", "Tab", "p"))
        assertEquals("""{"type":"hello","protocolVersion":1,"deviceId":"dev","deviceName":"Tab","proof":"p"}""", hello)
        val cmd = Message.CommandMsg(7, Command.SetProgramScene(cam.ref))
        val text = NoArJson.encodeToString(Message.serializer(), cmd)
        // A nested command carries its own type, setProgram for SetProgramScene, and decoding the
        // text gives back an equal message.
        assertTrue(text, text.contains(""""command":{"type":"setProgram""""))
        assertEquals(cmd, NoArJson.decodeFromString(Message.serializer(), text))
    }
}
