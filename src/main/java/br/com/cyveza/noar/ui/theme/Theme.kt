package br.com.cyveza.noar.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R

/**
 * Dimensões no escopo da composição. O padrão vale fora de [NoArTheme];
 * o tema entrega as dimensões recebidas.
 */
val LocalDims = staticCompositionLocalOf { Dims(top = 64.dp, gap = 16.dp, compact = false) }

/** Inter variável: cada peso ajusta o eixo wght do mesmo arquivo. */
val Inter = FontFamily(inter(400), inter(500), inter(600))

/**
 * The same variable font is registered per weight. Without variationSettings all three would
 * render at the file's default wght.
 */
private fun inter(w: Int) = Font(
    resId = R.font.inter,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * Tema escuro único. O `ColorScheme` leva só poucas cores; o resto fica
 * disponível no objeto [C].
 */
@Composable
fun NoArTheme(dims: Dims, content: @Composable () -> Unit) {
    // Only these roles are set. Other Material roles keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.text,
            onPrimary = Color.Black,
            background = C.ground,
            surface = C.surface,
        ),
    ) {
        // Because LocalDims is static, providing new dims recomposes all of content, not just its
        // readers.
        CompositionLocalProvider(LocalDims provides dims, content = content)
    }
}
