/*
 * Marks every pointer change as consumed in an endless loop, so later handlers see them consumed;
 * only cancelling the coroutine ends it.
 */
package br.com.cyveza.noar.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object RootContentPointerInput : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
