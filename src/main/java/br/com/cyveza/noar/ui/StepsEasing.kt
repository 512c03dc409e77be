package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Easing
import kotlin.math.floor

/**
 * Easing em degraus: quantiza a fração em [steps] degraus discretos.
 *
 * @property steps Número de degraus.
 */
internal class StepsEasing(private val steps: Int) : Easing {
    /**
     * With steps = 4, fraction 0.6 maps to floor(2.4) / 4 = 0.5; only 1.0 reaches 1.
     */
    override fun transform(fraction: Float): Float =
        floor(fraction * steps) / steps
}
