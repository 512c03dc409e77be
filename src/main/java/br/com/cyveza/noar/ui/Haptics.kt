package br.com.cyveza.noar.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback. Gated behind the haptics setting; when disabled,
 * nothing vibrates at all.
 */
class Haptics(private val view: View, private val enabled: Boolean, private val ticks: Boolean) {

    /** Touch-down: a key press. */
    fun click() {
        if (enabled) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** A discrete step in a continuous gesture.
     *  Gated additionally by the Ticks setting. */
    fun tick() {
        // Ticks alone never vibrate. The master haptics setting must also be on.
        if (enabled && ticks) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** An action confirmed. */
    fun confirm() {
        if (enabled) view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }

    /** An action that was denied. */
    fun reject() {
        if (enabled) view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }
}
