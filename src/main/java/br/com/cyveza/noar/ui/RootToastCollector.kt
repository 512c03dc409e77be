/*
 * Puts each toast event's text into the shared toast state, calling the reject haptic first for
 * error toasts, and ignores other events.
 */
package br.com.cyveza.noar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RootToastCollector(
    private val haptics: Haptics,
    private val toast: MutableState<UiText?>,
) : FlowCollector<UiEvent> {
    override suspend fun emit(event: UiEvent) {
        if (event is UiEvent.Toast) {
            if (event.error) haptics.reject()
            toast.value = event.text
        }
    }
}
