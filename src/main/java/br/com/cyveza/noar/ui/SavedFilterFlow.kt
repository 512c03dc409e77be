/*
 * Wraps a flow so that its collectors receive only saved events, using a new filtering collector
 * for each collection.
 */
package br.com.cyveza.noar.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SavedFilterFlow(private val flow: Flow<Any>) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) =
        flow.collect(SavedFilterCollector(collector))
}
