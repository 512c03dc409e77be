package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Message
import kotlinx.coroutines.CompletableDeferred

/** Waits for the reply message to be completed. */
internal suspend fun awaitReply(deferred: CompletableDeferred<Message>): Message = deferred.await()
