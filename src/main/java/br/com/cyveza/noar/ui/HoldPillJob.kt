/*
 * Animates one hold from 0 to 1 linearly over 2000 ms, then confirms haptically and calls the
 * current done lambda.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

internal suspend fun holdPillJob(
    progress: Animatable<Float, AnimationVector1D>,
    haptics: Haptics,
    done: State<() -> Unit>,
) {
    progress.snapTo(0f)
    progress.animateTo(1f, tween(2000, easing = LinearEasing))
    // Reached only when the animation was not cancelled by an early release.
    haptics.confirm()
    done.value()
}
