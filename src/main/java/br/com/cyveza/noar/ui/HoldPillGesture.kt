/*
 * Runs one hold-to-confirm press. On touch down it clicks and launches holdPillJob in the outer
 * scope, so the fill animation runs while this coroutine waits for the release. A release that
 * comes before the fill finishes cancels the job and calls short instead of done.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.holdPillGesture(
    haptics: Haptics,
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    done: State<() -> Unit>,
    short: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    haptics.click()
    // Launching in scope rather than awaiting keeps pointer handling free to see the up event
    // mid-animation.
    val job = scope.launch { holdPillJob(progress, haptics, done) }
    waitForUpOrCancellation()
    // Released before the hold animation finished: treat as a short press
    if (job.isActive) {
        job.cancel()
        short.value()
    }
    // Progress is snapped back to 0 after every release, whether it was a short press or a
    // completed hold.
    scope.launch { holdPillResetProgress(progress) }
}
