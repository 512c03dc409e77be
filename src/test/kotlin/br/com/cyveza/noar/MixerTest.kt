package br.com.cyveza.noar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MixerTest : WithDesktop() {
    private val mic = EngineRef("a1", "Mic 1")

    @Before
    fun openMixer() {
        desk.config = EngineConfig(quickSetupDone = true)
        rule.pairWith(desk)
        rule.onNodeWithText(rule.str(R.string.tab_mixer)).performClick()
        rule.waitForText(rule.str(R.string.vol_desc, "Music"))
    }

    @Test
    fun stripsShowEachChannel() {
        for (name in listOf("Mic 1", "Mic 2", "Desktop audio", "Music")) rule.waitForText(name)
        rule.waitForText(rule.str(R.string.kind_media))
        rule.waitForText("-5.8 dB") // Mic 1 at 0.8 on the cubic scale
        rule.waitForText("-60")
    }

    @Test
    fun faderDragIsThrottledAndReleaseSendsTheExactValue() {
        val moves = 20
        rule.onNode(hasContentDescription(rule.str(R.string.vol_desc, "Mic 1"))).performTouchInput {
            down(center)
            repeat(moves) { moveBy(Offset(0f, 10f)) }
            up()
        }
        rule.waitFor("the release's echo") { rule.vm.faders.value.isEmpty() && desk.state.channel(mic)!!.position < 0.8f }
        val sent = desk.received.filterIsInstance<Message.CommandMsg>().map { it.command }.filterIsInstance<Command.SetVolume>()
        assertTrue("${sent.size} volume sends for $moves moves", sent.size in 2 until moves)
        val end = desk.state.channel(mic)!!.position
        assertEquals(sent.last().position, end)
        assertEquals(end, rule.vm.ui.value.live!!.state.channel(mic)!!.position)
    }

    @Test
    fun muteAndMeters() {
        rule.button(rule.str(R.string.mute_desc, "Desktop audio")).performClick()
        rule.waitFor("Desktop audio muted") { desk.state.channel(EngineRef("a3", "Desktop audio"))!!.muted }
        rule.waitForText(rule.str(R.string.unmute_desc, "Desktop audio"))
        rule.waitFor("meters") { rule.vm.meters.value.containsKey("a1") }
        val first = rule.vm.meters.value.getValue("a1")
        rule.waitFor("meters that move") { rule.vm.meters.value.getValue("a1") != first }
        assertEquals(0f, rule.vm.meters.value.getValue("a3").rms.max())
        assertNotEquals(0f, rule.vm.meters.value.getValue("a1").rms.max())
    }
}
