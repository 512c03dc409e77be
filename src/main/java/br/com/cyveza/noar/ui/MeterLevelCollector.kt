package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.MeterLevel
import kotlinx.coroutines.flow.FlowCollector

/** Turns each `Meters` frame into its levels keyed by `MeterLevel.key` (last one wins per key). */
internal class MeterLevelCollector(
    private val collector: FlowCollector<Map<String, MeterLevel>>,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Any message other than Meters throws ClassCastException, so the source must carry only
        // Meters frames.
        val msg = value as Message.Meters
        collector.emit(
            msg.levels.associateBy { it.key },
        )
    }
}
