/*
 * Maps each connection state to true only for Reconnecting, emitting every result downstream with
 * repeats included.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.ConnState

import kotlinx.coroutines.flow.FlowCollector

internal class ReconnectingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) =
        downstream.emit(value is ConnState.Reconnecting)
}
