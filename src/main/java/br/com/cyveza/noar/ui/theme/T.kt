package br.com.cyveza.noar.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Escala tipográfica — sete papéis, todos em Inter. Altura de linha padrão
 * é 1.4× o tamanho.
 */
object T {
    val title = s(20, 600)

    val big = s(18, 600)

    val body = s(15)

    val bodyStrong = s(15, 600)

    val small = s(13)

    val tiny = s(12)

    val label = s(12, 500)

    /**
     * Line height is size × line: 15sp body gives 21sp, 12sp label 16.8sp. Weights used stay among
     * Inter's three.
     */
    private fun s(size: Int, w: Int = 400, line: Float = 1.4f) = TextStyle(
        color = C.text,
        fontSize = size.sp,
        fontWeight = FontWeight(w),
        fontFamily = Inter,
        lineHeight = (size * line).sp,
    )
}
