package br.com.cyveza.noar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import br.com.cyveza.noar.data.TokenCipher
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PairingTest : WithDesktop() {
    @Test
    fun findsThePcOnTheNetwork() {
        // A name clash on the network renames the service; its TXT keeps the PC's own name.
        desk.announce(rule.activity, serviceName = "${desk.name} (2)")
        rule.waitForText(desk.name)
        rule.waitForText("${rule.str(R.string.engine_obs)} · 127.0.0.1")
        desk.withdraw()
        rule.waitFor("the PC gone from the list") { !rule.shows(desk.name) }
    }

    @Test
    fun pairsWithAFoundPcAfterAWrongCode() {
        rule.enterCode(desk, if (desk.code == "000000") "111111" else "000000")
        rule.waitForText(rule.str(R.string.ob_err_code))

        rule.onNode(hasSetTextAction()).performTextInput(desk.code)
        rule.onNodeWithText(rule.str(R.string.ob_pair)).performClick()
        rule.waitFor("the session") { rule.vm.ui.value.connected }
        val saved = runBlocking { (rule.activity.application as NoArApp).container.stores.hostsFlow.first() }
        assertEquals(desk.hostId, saved.activeHostId)
        assertEquals(desk.port, saved.hosts.single().port)
        // The token is kept sealed; it opens to the one the PC proved the session with.
        TokenCipher.open(saved.hosts.single().sealedToken)
    }

    @Test
    fun typedAddressIsCheckedThenAsksForTheCode() {
        rule.onNodeWithText(rule.str(R.string.ob_type_address)).performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("http://x")
        rule.onNodeWithText(rule.str(R.string.ob_continue)).performClick()
        rule.waitForText(rule.str(R.string.ob_err_address))

        fields[0].performTextReplacement("127.0.0.1")
        fields[1].performTextReplacement(ServerSocket(0).use { it.localPort }.toString()) // nobody there
        rule.onNodeWithText(rule.str(R.string.ob_continue)).performClick()
        rule.waitForText(rule.str(R.string.ob_err_unreachable))

        fields[1].performTextReplacement(desk.port.toString())
        rule.onNodeWithText(rule.str(R.string.ob_continue)).performClick()
        rule.waitForText(rule.str(R.string.ob_code_title, desk.name))
    }

    @Test
    fun expiredCodeIsToldApart() {
        desk.expireCode()
        rule.enterCode(desk)
        rule.waitForText(rule.str(R.string.ob_err_expired))
    }
}
