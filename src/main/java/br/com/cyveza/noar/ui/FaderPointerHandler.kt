/*
 * Builds the pointer handler for one channel's fader. Each gesture sets the shared dragging flag
 * and adds vertical movement to a 0..1 value. Every change is sent through vm.faderDrag, and
 * vm.faderRelease runs once the tracked pointer lifts or is gone.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.protocol.AudioChannel

/**
 * Vertical fader drag: relative from the touch-down value so it never jumps.
 * Crossing or landing on one of [ticks] gives a haptic tick.
 */
internal fun FaderPointerHandler(
    enabled: Boolean,
    density: Density,
    ticks: List<Float>,
    haptics: Haptics,
    vm: MainViewModel,
    ch: AudioChannel,
    dragging: MutableState<Boolean>,
    current: State<Float>,
    height: MutableFloatState,
): PointerInputEventHandler = PointerInputEventHandler {
    if (!enabled) return@PointerInputEventHandler
    awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        dragging.value = true
        // The value is read once per gesture, and later changes to current are ignored until the
        // next touch-down.
        var value = current.value
        // The 40dp is taken off the track height, and the 1px floor keeps the divisor positive;
        // with 440px usable, dragging up 44px adds 0.1.
        val usable = (height.floatValue - with(density) { 40.dp.toPx() }).coerceAtLeast(1f)
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                dragging.value = false
                vm.faderRelease(ch.ref)
                return@awaitEachGesture
            }
            val dy = change.positionChange().y
            change.consume()
            if (dy != 0f) {
                val newV = (value - dy / usable).coerceIn(0f, 1f)
                // A negative product means the tick lies strictly between the old and new values,
                // as in 0.48 to 0.52 across 0.5. Landing exactly on a tick counts, but leaving one
                // does not.
                val hitTick = ticks.any { tick ->
                    (value - tick) * (newV - tick) < 0f || (newV == tick && value != tick)
                }
                if (hitTick) {
                    haptics.tick()
                }
                value = newV
                vm.faderDrag(ch.ref, value)
            }
        }
    }
}
