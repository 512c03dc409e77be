package br.com.cyveza.noar

import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.protocol.EngineConfig
import org.junit.Before
import org.junit.Test

class SessionTest : WithDesktop() {
    @Before
    fun pair() {
        desk.config = EngineConfig(quickSetupDone = true)
        rule.pairWith(desk)
    }

    @Test
    fun topBarAndMesaShowTheLivePc() {
        rule.waitForText(desk.name)
        rule.waitForText(rule.str(R.string.engine_obs))
        rule.waitForText("Camera")
        rule.waitForText("Break")
        rule.waitFor("a latency") { rule.vm.ui.value.latencyMs != null }
        rule.waitForText(rule.str(R.string.conn_latency, rule.vm.ui.value.latencyMs!!))
    }

    @Test
    fun dropCountsDownAndReconnects() {
        desk.stop()
        rule.waitForText(rule.str(R.string.notice_lost, desk.name))
        rule.waitFor("the countdown") { (0..10).any { rule.shows(rule.str(R.string.conn_retrying, it)) } }
        desk.start()
        rule.waitFor("the session back", 15_000) { rule.vm.ui.value.connected }
    }

    @Test
    fun reconnectingFollowsThePcToItsNewAddress() {
        desk.stop()
        desk.withdraw()
        rule.waitFor("the drop") { rule.vm.ui.value.conn is ConnState.Reconnecting }
        desk.start(port = 0)
        desk.announce(rule.activity)
        rule.waitFor("the session at the new port") { rule.vm.ui.value.connected && rule.vm.ui.value.active?.port == desk.port }
    }

    @Test
    fun refusedTokenFails() {
        desk.forgetTablets()
        desk.stop()
        desk.start()
        rule.waitForText(rule.str(R.string.rejected_title, desk.name))
        rule.waitForText(rule.str(R.string.conn_failed))
        assert(rule.vm.ui.value.conn is ConnState.Failed)
    }
}
