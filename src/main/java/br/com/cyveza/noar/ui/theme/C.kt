package br.com.cyveza.noar.ui.theme

import androidx.compose.ui.graphics.Color
import br.com.cyveza.noar.protocol.DeckColor

/**
 * Paleta do "Ar" — profundidades de fundo + hierarquia de texto + as duas faixas
 * que carregam o sinal central da tela.
 *
 * PGM (vermelho) = o VIVO, o que o público vê. PVW (verde) = o QUE VEM DEPOIS,
 * o que você se prepara pra levar ao ar.
 */
object C {
    // ── Superfície.
    val ground = Color(0xFF000000)     // canvas, acima de tudo
    /**
     * Depths get lighter in order: ground, surface, raised, raised2. Keep that order so nested
     * layers stay distinguishable.
     */
    val surface = Color(0xFF111111)    // módulos
    val raised = Color(0xFF2A2A2A)     // interior das chapas
    val raised2 = Color(0xFF3A3A3A)    // aninhado (botão/campo) sobre raised
    val rule = Color(0xFF1F1F1F)       // bordas, divisórias

    // ── Controle ocioso.
    val control = Color(0xFF444444)

    // ── Texto.
    val text = Color(0xFFFFFFFF)
    val muted = Color(0xFFB4B4B4)
    val faint = Color(0xFF949494)
    val dim = Color(0xFF5A5A5A)

    // ── As duas faixas.
    val pgm = Color(0xFFD92D2D)
    val pgmLabel = Color(0xFFFF6B6B)
    val pvw = Color(0xFF2BC35F)
    val pvwInk = Color(0xFF04160A)     // texto sobre chapa verde

    // ── Avisos.
    val warning = Color(0xFFE5A93B)
    val warningBg = Color(0xFF2B2414)
    val negativeBg = Color(0xFF2C1A1A)
    val negativeInk = Color(0xFFFF8A8A)

    // ── Vúmetro.
    val vuSafe = Color(0xFF2BC35F)
    val vuWork = Color(0xFFE5C53B)
    /**
     * Same value as pgm, as vuSafe is as pvw. They are separate vals, so retuning a band leaves
     * the meter unchanged.
     */
    val vuHot = Color(0xFFD92D2D)

    // ── Fundo das folhas (sheets).
    val sheet = Color(0xFF1A1A1A)

    /** Matiz de cena por cor estável. */
    fun hue(c: DeckColor): Color = when (c) {
        // The when is exhaustive over DeckColor, so a new enum value won't compile until it gets a
        // hue here.
        DeckColor.GRAPHITE -> Color(0xFF6B6B6B)
        DeckColor.BLUE -> Color(0xFF3B7DDD)
        DeckColor.CYAN -> Color(0xFF2AA7B8)
        DeckColor.AMBER -> Color(0xFFD49A2A)
        DeckColor.PINK -> Color(0xFFD0508E)
    }
}
