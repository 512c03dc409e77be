package br.com.cyveza.noar.ui.theme

import androidx.compose.ui.unit.Dp

/**
 * Dimensões consumidas pela tela em vez de constantes espalhadas.
 */
data class Dims(
    /** Recuo do topo. */
    val top: Dp,
    /** Espaçamento base entre módulos. */
    val gap: Dp,
    /** Composição compacta. */
    val compact: Boolean,
)
