package br.com.cyveza.noar.ui

import android.os.SystemClock

import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.Message

import kotlinx.coroutines.delay

internal suspend fun sendFaderLater(
    model: MainViewModel,
    ch: EngineRef,
    now: Long,
    last: Long,
) {
    // Wait out the rest of the 50 ms interval since the last send.
    delay(50L - (now - last))
    model.lastSent[ch.key] = SystemClock.elapsedRealtime()
    // The value is read after the wait, so the latest fader position is sent; with no value,
    // nothing is sent.
    val v = model._faders.value[ch.key] ?: return
    model.conn.send(Message.CommandMsg(model.ids.getAndIncrement(), Command.SetVolume(ch, v)))
}
