package br.com.cyveza.noar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.ui.theme.C
import java.text.NumberFormat
import kotlin.math.log10
import kotlin.math.pow

/** Zonas do medidor: limites em -20 dB e -9 dB, convertidos em posição na escala do meter. */
private val Z_WORK = FaderCurve.meterPosition(10.0.pow((-20f / 20f).toDouble()).toFloat())
/**
 * Amplitude is 10^(dB/20): -20 dB gives 0.1 and -9 dB about 0.355, before conversion to meter
 * position.
 */
private val Z_HOT = FaderCurve.meterPosition(10.0.pow((-9f / 20f).toDouble()).toFloat())

@Composable
fun dbText(db: Float): String =
    if (db == Float.NEGATIVE_INFINITY || db < -150f) {
        stringResource(R.string.db_minus_inf)
    } else {
        val numberFormat = NumberFormat.getNumberInstance(
            LocalConfiguration.current.locales[0],
        ).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }
        // Valores muito perto de zero aparecem como 0,0 em vez de -0,0.
        val v = if (db > -0.05f && db <= 0f) 0f else db
        stringResource(R.string.db_value, numberFormat.format(v))
    }

/**
 * Zero or negative amplitude maps to negative infinity; 1.0 gives 0 dB, 0.5 about -6.02 dB.
 */
fun amplitudeDb(a: Float): Float = if (a <= 0f) Float.NEGATIVE_INFINITY else (20f * log10(a))

/**
 * Medidor lido de `meters[key]`; com `channel` nulo usa o maior valor entre os canais.
 * `vertical` define a orientação do meter: verde/amarelo/vermelho de baixo pra cima
 * e o tick de pico vira uma barra horizontal na altura certa.
 */
@Composable
fun Meter(
    modifier: Modifier,
    vertical: Boolean,
    meters: State<Map<String, MeterLevel>>,
    key: String,
    channel: Int?,
    dimmed: Boolean,
) {
    Canvas(modifier) {
        val level = meters.value[key]
        // A missing key, an empty list or an out-of-range channel reads as 0, so the meter shows
        // nothing lit.
        val rms = level?.rms?.let { if (channel == null) it.maxOrNull() else it.getOrNull(channel) } ?: 0f
        val peak = level?.peak?.let { if (channel == null) it.maxOrNull() else it.getOrNull(channel) } ?: 0f
        // Dimming scales every alpha, including the faint background, to 35%.
        val k = if (dimmed) 0.35f else 1f
        // Zonas de fundo esmaecidas; o nível acende a mesma escala por recorte.
        drawZones(vertical, 0.16f * k)
        val posAtual = FaderCurve.meterPosition(rms)
        if (vertical) {
            // The clip keeps the bottom part of the canvas: position 0.25 lights the lowest
            // quarter.
            clipRect(0f, size.height * (1f - posAtual), size.width, size.height) {
                drawZones(true, k)
            }
        } else {
            clipRect(0f, 0f, size.width * posAtual, size.height) {
                drawZones(false, k)
            }
        }
        val posPico = FaderCurve.meterPosition(peak)
        // A zero peak draws no tick.
        if (posPico > 0f) {
            if (vertical) {
                // Tick na altura do pico (sobe conforme o sinal).
                drawRect(
                    Color.White.copy(alpha = k),
                    topLeft = Offset(0f, size.height * (1f - posPico)),
                    size = Size(size.width, 2f),
                )
            } else {
                // Shifting left by the tick width makes the tick end exactly at the peak position.
                drawRect(
                    Color.White.copy(alpha = k),
                    topLeft = Offset(size.width * posPico - 2f, 0f),
                    size = Size(2f, size.height),
                )
            }
        }
    }
}

/** Uma zona segmentada a partir de `start` até `end` (posição 0..1 na escala do meter). */
private fun DrawScope.segmentedZone(vertical: Boolean, alpha: Float, start: Float, end: Float, color: Color) {
    // The top edge is height * (1 - end), so the zone from 0 to 1 fills the whole height.
    if (vertical) {
        // Borda inferior de referência; a luz enche de baixo pra cima.
        drawRect(color.copy(alpha = alpha), topLeft = Offset(0f, size.height * (1f - end)), size = Size(size.width, size.height * (end - start)))
    } else {
        drawRect(color.copy(alpha = alpha), topLeft = Offset(size.width * start, 0f), size = Size(size.width * (end - start), size.height))
    }
}

/** As três zonas (segura, de trabalho e quente) desenhadas na orientação pedida. */
private fun DrawScope.drawZones(vertical: Boolean, alpha: Float) {
    // The zones share their edges, so the clipped redraw covers every level from 0 to 1.
    segmentedZone(vertical, alpha, 0f, Z_WORK, C.vuSafe)
    segmentedZone(vertical, alpha, Z_WORK, Z_HOT, C.vuWork)
    segmentedZone(vertical, alpha, Z_HOT, 1f, C.vuHot)
}
