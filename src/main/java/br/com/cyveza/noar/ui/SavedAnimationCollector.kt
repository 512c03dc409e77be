/*
 * For each saved event, snaps the value to 1, holds it for 1400 ms, then animates it to 0 over 600
 * ms; emit stays suspended the whole time.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class SavedAnimationCollector(
    private val animatable: Animatable<Float, AnimationVector1D>,
) : FlowCollector<UiEvent.Saved> {
    override suspend fun emit(event: UiEvent.Saved) {
        animatable.snapTo(1f)
        delay(1400)
        animatable.animateTo(0f, tween(600))
    }
}
