/*
 * Shared rounded-corner shapes for cards, buttons, pills and fields, used instead of repeating
 * radii.
 */
package br.com.cyveza.noar.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Cantos.
 */
object Shapes {
    val card = RoundedCornerShape(20.dp)
    val btn = RoundedCornerShape(14.dp)
    /**
     * The 50 is a percentage, so each corner rounds by half the shorter side, making a full
     * capsule.
     */
    val pill = RoundedCornerShape(50)       // pílula
    val field = RoundedCornerShape(12.dp)
}
