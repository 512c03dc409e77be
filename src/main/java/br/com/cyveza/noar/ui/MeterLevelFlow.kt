/*
 * Adapts a Message flow into a flow of per-frame meter level maps by wrapping each downstream
 * collector in MeterLevelCollector.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.MeterLevel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MeterLevelFlow(
    private val source: Flow<Message>,
) : Flow<Map<String, MeterLevel>> {
    override suspend fun collect(collector: FlowCollector<Map<String, MeterLevel>>) {
        source.collect(MeterLevelCollector(collector))
    }
}
