package br.com.cyveza.noar.protocol

import kotlin.math.log10
import kotlin.math.pow
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Fader dB curves:
 *  - CUBIC: pos = 10^(db/60), i.e. db = 60·log10(pos).
 *  - IEC:   a piecewise linear curve over fixed segments.
 */
object FaderCurve {

    // Piecewise IEC segments: (posLow, dbLow) -> (posHigh, dbHigh).
    private val IEC = listOf(
        floatArrayOf(0.0f, -150.0f, 0.025f, -60.0f),
        floatArrayOf(0.025f, -60.0f, 0.075f, -50.0f),
        floatArrayOf(0.075f, -50.0f, 0.15f, -40.0f),
        floatArrayOf(0.15f, -40.0f, 0.3f, -30.0f),
        floatArrayOf(0.3f, -30.0f, 0.5f, -20.0f),
        floatArrayOf(0.5f, -20.0f, 0.75f, -9.0f),
        floatArrayOf(0.75f, -9.0f, 1.0f, 0.0f),
    )

    /** dB tick marks per scale. */
    fun ticks(scale: FaderScale): List<Int> = when (scale) {
        FaderScale.CUBIC -> listOf(0, -5, -10, -20, -30, -40, -60)
        FaderScale.IEC -> listOf(0, -5, -10, -20, -30, -40)
    }

    fun dbOf(position: Float, scale: FaderScale): Float {
        val p = position.coerceIn(0f, 1f)
        // Position 0 maps to negative infinity, which positionOf maps back to 0.
        if (p <= 0f) return Float.NEGATIVE_INFINITY
        return when (scale) {
            // For example, position 0.5 gives 60·log10(0.5) ≈ -18.06 dB.
            FaderScale.CUBIC -> (60.0 * log10(p)).toFloat()
            // The last segment ends at 1.0, so this always matches. For example, 0.4 gives -30 +
            // 0.5·10 = -25 dB.
            FaderScale.IEC -> IEC.first { p <= it[2] }.let { s ->
                s[1] + ((p - s[0]) / (s[2] - s[0])) * (s[3] - s[1])
            }
        }
    }

    fun positionOf(db: Float, scale: FaderScale): Float {
        if (db == Float.NEGATIVE_INFINITY) return 0f
        // Positive dB is capped at 0, so the position never exceeds 1.
        val d = db.coerceAtMost(0f)
        return when (scale) {
            FaderScale.CUBIC -> 10.0.pow((d / 60f).toDouble()).toFloat()
            FaderScale.IEC -> {
                // Below -150 dB the first segment extrapolates below 0, and the clamp returns 0.
                val s = IEC.firstOrNull { d <= it[3] } ?: IEC.last()
                (s[0] + ((d - s[1]) / (s[3] - s[1])) * (s[2] - s[0])).coerceIn(0f, 1f)
            }
        }
    }

    /**
     * Volume multiplier = position^3 (cubic taper). Unity position 1.0 -> 1.0x.
     */
    fun obsMul(position: Float): Float {
        val p = position.coerceIn(0f, 1f)
        // For example, 0.5 gives 0.125.
        return p.toDouble().pow(3.0).toFloat()
    }

    /**
     * Meter bar level: level = amplitude^(1/3), mapped to [0,1].
     */
    fun meterPosition(amplitude: Float): Float {
        val a = amplitude.coerceIn(0f, 1f)
        // This is the inverse of obsMul, so 0.125 maps back to 0.5.
        return a.toDouble().pow(1.0 / 3.0).toFloat()
    }
}
