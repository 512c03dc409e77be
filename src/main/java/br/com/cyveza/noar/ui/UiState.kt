package br.com.cyveza.noar.ui

import br.com.cyveza.noar.data.PairedHost
import br.com.cyveza.noar.data.TabletPrefs
import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.protocol.EngineState

/**
 * A UI inteira como um valor só.
 */
data class UiState(
    val loaded: Boolean = false,
    val hosts: List<PairedHost> = emptyList(),
    val activeHostId: String? = null,

    val conn: ConnState = ConnState.Idle,
    /** Estado vivo do host ativo. */
    val live: Live? = null,

    /** Aba selecionada. */
    val tab: Tab = Tab.MESA,

    /** Programa/preview pedidos e ainda pendentes. */
    val pendingProgram: String? = null,
    val pendingPreview: String? = null,
    val latencyMs: Int? = null,

    /** Preferências do tablet. */
    val prefs: TabletPrefs = TabletPrefs(),

    /** Pareamento em curso. */
    val pairing: Boolean = false,

    /** Seção da tela de ajustes aberta, ou null. */
    val settings: SettingsSection? = null,
) {
    /**
     * Null when activeHostId is null or matches no host in hosts; with duplicate hostIds, the
     * first in list order wins. Recomputed on every read, so it always follows the current hosts.
     */
    val active: PairedHost? get() = hosts.firstOrNull { it.hostId == activeHostId }

    /** Conectado e com o estado vivo recebido. */
    val connected: Boolean get() = conn == ConnState.Connected && live != null

    /** Conectado e com a engine em READY. */
    val operable: Boolean get() = connected && live?.status?.state == EngineState.READY
}
