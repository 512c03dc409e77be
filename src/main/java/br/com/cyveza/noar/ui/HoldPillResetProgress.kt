/*
 * Drops the pill's progress straight to 0 with no animation.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun holdPillResetProgress(progress: Animatable<Float, AnimationVector1D>) {
    progress.snapTo(0f)
}
