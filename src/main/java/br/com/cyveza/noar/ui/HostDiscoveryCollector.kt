package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.FoundHost

import kotlinx.coroutines.flow.FlowCollector

internal class HostDiscoveryCollector(
    private val model: MainViewModel,
) : FlowCollector<List<FoundHost>> {
    override suspend fun emit(found: List<FoundHost>) {
        // Re-point the active host when discovery finds it at a new address or port.
        val active = model._ui.value.active ?: return
        // Only the first entry with the active id counts; a host absent from this list is left
        // unchanged.
        val match = found.firstOrNull { it.hostId == active.hostId } ?: return
        if (match.address != active.address || match.port != active.port) {
            model.useDiscovered(match)
        }
    }
}
