/*
 * Drives a vertical drag on one row of a reorderable list. Starting the drag marks the row's key
 * as dragging and adds up the vertical movement. Once that movement passes half a row step, the
 * key swaps with its neighbour in the working order. Ending the drag commits the working order
 * only if it differs from the latest keys. Cancelling restores the latest keys.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class ReorderListDragHandler(
    private val k: Any,
    private val haptics: Haptics,
    private val dragging: MutableState<Any?>,
    private val dragOffset: MutableFloatState,
    private val order: MutableState<List<Any>>,
    private val latestKeys: State<List<Any>>,
    private val commit: State<(List<Any>) -> Unit>,
    private val density: Density,
    private val rowH: MutableIntState,
    private val gap: Dp,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragging.value = k; dragOffset.floatValue = 0f; haptics.click() },
            onDragEnd = {
                dragging.value = null; dragOffset.floatValue = 0f
                if (order.value != latestKeys.value) commit.value(order.value)
            },
            onDragCancel = {
                dragging.value = null; dragOffset.floatValue = 0f
                order.value = latestKeys.value
            },
            onDrag = { change, offset ->
                change.consume()
                dragOffset.floatValue += offset.y
                val step = rowH.intValue.toFloat() + with(density) { gap.toPx() }
                val i = order.value.indexOf(k)
                if (dragOffset.floatValue > step / 2f && i < order.value.lastIndex) {
                    order.value = order.value.toMutableList().apply { add(i + 1, removeAt(i)) }
                    // Subtracting one step makes the offset relative to the row's new slot, so one
                    // move gives one swap. For example, with rowH 100 px and gap 8 px the step is
                    // 108, and an offset of 60 swaps down and leaves -48.
                    dragOffset.floatValue -= step
                    haptics.tick()
                } else if (dragOffset.floatValue < -step / 2f && i > 0) {
                    order.value = order.value.toMutableList().apply { add(i - 1, removeAt(i)) }
                    dragOffset.floatValue += step
                    haptics.tick()
                }
            },
        )
    }
}
