/*
 * Mirrors a press into pressed: it becomes true on touch down, and the current action lambda runs
 * at once. It turns false again when the pointer lifts or the gesture is cancelled, so callers can
 * draw a pressed look.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.pressBoxGesture(
    pressed: MutableState<Boolean>,
    action: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    pressed.value = true
    action.value()
    waitForUpOrCancellation()
    pressed.value = false
}
