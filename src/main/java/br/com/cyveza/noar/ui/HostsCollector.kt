/*
 * Applies each hosts-file and prefs pair to the model's UI state, then decides whether to connect
 * the active host.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.data.HostsFile
import br.com.cyveza.noar.data.TabletPrefs
import br.com.cyveza.noar.net.ConnState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HostsCollector(
    private val model: MainViewModel,
) : FlowCollector<Pair<HostsFile, TabletPrefs>> {
    override suspend fun emit(value: Pair<HostsFile, TabletPrefs>) {
        val (file, prefs) = value
        // Read before the update so that a change of active host can be detected afterwards.
        val prevActiveId = model._ui.value.activeHostId
        model._ui.update {
            it.copy(
                loaded = true,
                hosts = file.hosts,
                activeHostId = file.activeHostId,
                prefs = prefs,
            )
        }
        // Only reconnect when the *active host* changed, not on every label/port/engine tweak.
        if (file.activeHostId != prevActiveId) {
            model.connectActive(file)
        } else if (model.conn.state.value == ConnState.Idle) {
            // Same active host but an idle connection still gets connected; a live or reconnecting
            // connection is left alone.
            model.connectActive(file)
        }
    }
}
