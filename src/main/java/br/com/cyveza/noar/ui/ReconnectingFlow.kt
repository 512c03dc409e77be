/*
 * Cold Boolean flow: each collection collects the connection-state source afresh and reports
 * whether it is reconnecting.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.ConnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReconnectingFlow(
    private val source: Flow<ConnState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(ReconnectingCollector(collector))
}
