/*
 * Copies each connection state into the model's UI state; on reaching Connected it also asks the
 * model to resubscribe.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.ConnState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnStateCollector(
    private val model: MainViewModel,
) : FlowCollector<ConnState> {
    override suspend fun emit(state: ConnState) {
        model._ui.update { it.copy(conn = state) }
        if (state is ConnState.Connected) model.resubscribe()
    }
}
