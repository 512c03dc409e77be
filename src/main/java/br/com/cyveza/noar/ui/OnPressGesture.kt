/*
 * Runs action once on touch down and then waits for the pointer to lift or cancel, so each press
 * fires it only once.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.onPressGesture(
    action: () -> Unit,
) {
    val change = awaitFirstDown()
    change.consume()
    action()
    waitForUpOrCancellation()
}
