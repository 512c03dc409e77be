/*
 * Decodes each keyed byte array into a Compose image and stores it in the model's thumbnail map,
 * replacing any earlier entry under that key and stamping it with the monotonic elapsed-realtime
 * clock.
 */
package br.com.cyveza.noar.ui

import android.graphics.BitmapFactory
import android.os.SystemClock

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ThumbCollector(
    private val model: MainViewModel,
) : FlowCollector<Pair<String, ByteArray>> {
    override suspend fun emit(value: Pair<String, ByteArray>) {
        val (key, bytes) = value
        // Null when BitmapFactory cannot decode the bytes.
        val bmp: ImageBitmap? =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        if (bmp != null) {
            // Decode failures just skip; the previous thumbnail stays.
            model._thumbs.update { it + (key to (bmp to SystemClock.elapsedRealtime())) }
        }
    }
}
