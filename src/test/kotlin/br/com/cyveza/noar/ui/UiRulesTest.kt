/*
 * Checks two UI rules: how engine error codes become UiText, and which state each deck key shows
 * for a given live studio. Error texts carry the code's name argument and, for some codes, the
 * engine kind, while unknown codes fall back to err_internal. Deck key states depend on the
 * Capabilities as well as the studio. Without previewBus the preview scene is not shown, and with
 * programObservable false a program cut reports NoProgram.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StudioState
import org.junit.Assert.assertEquals
import org.junit.Test

class UiRulesTest {
    private val obs = UiText.Engine(EngineKind.OBS)

    @Test
    fun errorCodesMapToMessagesWithTheirArguments() {
        assertEquals(UiText.res(R.string.err_scene_not_found, "Cam", obs), errorText("SCENE_NOT_FOUND", mapOf("name" to "Cam"), EngineKind.OBS))
        // A missing name argument becomes an empty string rather than being dropped.
        assertEquals(UiText.res(R.string.err_source_not_found, "", obs), errorText("SOURCE_NOT_FOUND", emptyMap(), EngineKind.OBS))
        assertEquals(UiText.res(R.string.err_wrong_password, obs), errorText("WRONG_PASSWORD", emptyMap(), EngineKind.OBS))
        // NO_PREVIEW takes no engine argument, unlike the codes above.
        assertEquals(UiText.res(R.string.err_no_preview), errorText("NO_PREVIEW", emptyMap(), EngineKind.OBS))
        // An unknown code falls back to the internal error, even when no engine kind is given.
        assertEquals(UiText.res(R.string.err_internal), errorText("SOMETHING_NEW", emptyMap(), null))
    }

    /**
     * These refs carry only names, so every match in these tests is by name.
     */
    private fun ref(n: String) = EngineRef(name = n)
    private val state = StudioState(
        scenes = listOf(Scene(ref("Cam"), items = listOf(SceneItem(ref("Logo"), "1", true), SceneItem(ref("Cap"), "2", false))), Scene(ref("Slides"))),
        program = ref("Cam"), preview = ref("Slides"),
    )
    private fun live(caps: Capabilities) =
        Live("PC", EngineInfo(EngineKind.OBS, "30"), EngineStatus(EngineState.READY), caps, state, EngineConfig(), 0, 0)
    private fun cut(n: String, bus: Bus = Bus.PROGRAM) = DeckButton(action = DeckAction.SceneCut(ref(n), bus))
    private fun item(scene: String, src: String) = DeckButton(action = DeckAction.Item(ref(scene), ref(src)))

    @Test
    fun deckKeysFollowTheLiveState() {
        val studio = live(Capabilities(previewBus = true))
        // The fixture has Cam on program and Slides on preview, and a cut to an unknown scene
        // reports the name it could not find.
        assertEquals(DeckLogic.KeyState.Program, DeckLogic.state(cut("Cam"), studio))
        assertEquals(DeckLogic.KeyState.Preview, DeckLogic.state(cut("Slides"), studio))
        assertEquals(DeckLogic.KeyState.Missing("Gone"), DeckLogic.state(cut("Gone"), studio))
        // Item keys follow the item's visibility in the named scene: Logo is visible, Cap is
        // hidden, and Mic is not in Cam at all.
        assertEquals(DeckLogic.KeyState.Visible, DeckLogic.state(item("Cam", "Logo"), studio))
        assertEquals(DeckLogic.KeyState.Idle, DeckLogic.state(item("Cam", "Cap"), studio))
        assertEquals(DeckLogic.KeyState.Missing("Mic"), DeckLogic.state(item("Cam", "Mic"), studio))
        val plain = live(Capabilities())
        // Without a preview bus the preview is not trusted, and preview keys can't work.
        assertEquals(DeckLogic.KeyState.Idle, DeckLogic.state(cut("Slides"), plain))
        assertEquals(DeckLogic.KeyState.NoPreview, DeckLogic.state(cut("Slides", Bus.PREVIEW), plain))
        // When the program is not observable, a cut to Cam reports NoProgram even though the
        // fixture has Cam on program.
        assertEquals(DeckLogic.KeyState.NoProgram, DeckLogic.state(cut("Cam"), live(Capabilities(programObservable = false))))
    }
}
