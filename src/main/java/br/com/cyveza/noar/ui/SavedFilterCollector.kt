/*
 * Passes only saved events on to the wrapped collector and drops every other value.
 */
package br.com.cyveza.noar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SavedFilterCollector(private val collector: FlowCollector<Any>) : FlowCollector<Any> {
    override suspend fun emit(value: Any) { if (value is UiEvent.Saved) collector.emit(value) }
}
