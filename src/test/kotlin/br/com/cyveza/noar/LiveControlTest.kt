package br.com.cyveza.noar

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveControlTest : WithDesktop() {
    private fun connectPastSetup() {
        desk.config = EngineConfig(quickSetupDone = true)
        rule.pairWith(desk)
        rule.waitForText("Camera")
    }

    @Test
    fun quickSetupDoneSavesTheChoice() {
        rule.pairWith(desk)
        rule.waitForText(rule.str(R.string.qs_title))
        rule.onNodeWithText("Break").performClick()
        rule.onAllNodesWithText("Music")[1].performClick()
        rule.onNodeWithText(rule.str(R.string.qs_done)).performClick()
        rule.waitFor("the saved config") { desk.config.quickSetupDone }
        assertFalse(desk.config.mesa.first { it.ref.name == "Break" }.visible)
        assertEquals(listOf("Mic 1", "Mic 2", "Music"), desk.config.quick.map { it.name })
        rule.waitForText(rule.str(R.string.mute_desc, "Music"))
        assertFalse(rule.shows("Break"))
    }

    @Test
    fun quickSetupSkip() {
        rule.pairWith(desk)
        rule.waitForText(rule.str(R.string.qs_skip))
        rule.onNodeWithText(rule.str(R.string.qs_skip)).performClick()
        rule.waitFor("the saved config") { desk.config.quickSetupDone }
        rule.waitForText(rule.str(R.string.take))
    }

    private fun programIs(name: String) = desk.state.program?.name == name && rule.vm.ui.value.live?.state?.program?.name == name
    private fun previewIs(name: String) = desk.state.preview?.name == name && rule.vm.ui.value.live?.state?.preview?.name == name

    @Test
    fun mesaCutsPreviewsTakesAndSwitchesStudioMode() {
        connectPastSetup()
        rule.button("Screen", 0).performClick()
        rule.waitFor("Screen on program") { programIs("Screen") && rule.vm.ui.value.pendingProgram == null }
        rule.button("Break", 1).performClick()
        rule.waitFor("Break on preview") { previewIs("Break") }
        rule.onNodeWithText(rule.str(R.string.take)).performClick()
        rule.waitFor("program and preview swapped") { programIs("Break") && previewIs("Screen") }
        rule.onNodeWithText(rule.str(R.string.cut)).performClick()
        rule.waitFor("the cut") { programIs("Screen") && previewIs("Break") }
        rule.button(rule.str(R.string.studio)).performClick()
        rule.waitFor("studio mode off") { !desk.state.studioMode }
    }

    @Test
    fun programCardAndKeysWithoutThumbnails() {
        desk.setCapabilities(desk.caps.copy(thumbnails = false))
        connectPastSetup()
        rule.waitForText(rule.str(R.string.screen_no_thumbs))
        rule.button("Break").performClick()
        rule.waitFor("Break on program") { programIs("Break") }
        rule.waitForText("Break") // the program card's name
    }

    @Test
    fun monitorsShowThePcsFrames() {
        connectPastSetup()
        rule.waitFor("thumbnails") { rule.vm.thumbs.value.keys.containsAll(listOf("s1", "s2")) }
        rule.waitForText(" fps · ", substring = true)
    }

    @Test
    fun blockedPanelWhenTheProgramCantBeSeen() {
        connectPastSetup()
        desk.setCapabilities(desk.caps.copy(programObservable = false))
        rule.waitForText(rule.str(R.string.block_title))
        rule.onNodeWithText(rule.str(R.string.block_action)).performClick()
        rule.waitFor("studio mode off") { !desk.state.studioMode }
    }

    @Test
    fun quickMicMutes() {
        connectPastSetup()
        rule.button(rule.str(R.string.mute_desc, "Mic 1")).performClick()
        rule.waitFor("Mic 1 muted") { desk.state.channel(EngineRef("a1", "Mic 1"))!!.muted }
        rule.waitForText(rule.str(R.string.muted))
        rule.waitForText(rule.str(R.string.unmute_desc, "Mic 1"))
    }

    @Test
    fun recordAndStreamFromTheTopBar() {
        connectPastSetup()
        rule.onNodeWithText(rule.str(R.string.rec_start)).performClick()
        rule.waitFor("recording") { desk.state.record.active }
        rule.waitForText("00:00:01")
        rule.onNodeWithText(rule.str(R.string.rec_pause)).performClick()
        rule.waitFor("paused") { desk.state.record.paused }
        rule.waitForText(rule.str(R.string.rec_resume))
        rule.onNodeWithText(rule.str(R.string.rec_resume)).performClick()
        rule.waitFor("resumed") { !desk.state.record.paused }
        // A short press on a hold pill only says how to use it.
        rule.button(rule.str(R.string.hold_desc, rule.str(R.string.rec_stop))).performClick()
        rule.waitForText(rule.str(R.string.hold_toast))
        assertTrue(desk.state.record.active)
        rule.hold(rule.button(rule.str(R.string.hold_desc, rule.str(R.string.rec_stop))))
        rule.waitFor("recording stopped") { !desk.state.record.active }

        rule.hold(rule.button(rule.str(R.string.hold_desc, rule.str(R.string.live_start))))
        rule.waitFor("live") { desk.state.stream.active }
        rule.waitForText(rule.str(R.string.live_onair))
        rule.hold(rule.button(rule.str(R.string.hold_desc, rule.str(R.string.live_end))))
        rule.waitFor("off air") { !desk.state.stream.active }
    }

    @Test
    fun feedbackForRefusalsTimeoutsAndNewScenes() {
        connectPastSetup()
        rule.button("Screen", 0).performClick() // program away from the preview scene
        rule.waitFor("Screen on program") { programIs("Screen") }
        rule.button(rule.str(R.string.studio)).performClick()
        rule.waitFor("studio mode off") { !rule.vm.ui.value.live!!.state.studioMode }
        rule.button("Camera", 1).performClick()
        rule.waitForText(rule.str(R.string.err_no_preview))

        desk.answering = false
        rule.onNodeWithText(rule.str(R.string.rec_start)).performClick()
        rule.waitForText(rule.str(R.string.err_timeout))
        desk.answering = true

        desk.addScene("Interview")
        rule.waitForText(rule.str(R.string.toast_new_scene, "Interview"))
        rule.waitForText("Interview")
    }
}
