/*
 * Forwards each received protocol message straight to the model's onMessage handler, in collection
 * order.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Message

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val model: MainViewModel,
) : FlowCollector<Message> {
    override suspend fun emit(msg: Message) = model.onMessage(msg)
}
