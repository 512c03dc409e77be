package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.T

// Quick audio row: a title column and up to three mic strips; empty slots are filled with spacers.
@Composable
private fun QuickAudio(live: Live, model: MainViewModel, levels: State<Map<String, MeterLevel>>) {
    val d = LocalDims.current
    val haptics = LocalHaptics.current
    val mics = Reconciler.quickChannels(live.config, live.state)
    // With no quick channels the whole row, title included, is omitted.
    if (mics.isEmpty()) return
  Row(
        Modifier.fillMaxWidth().height(if (d.compact) 56.dp else 64.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(120.dp).fillMaxHeight().padding(start = 4.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.audio), style = T.bodyStrong)
            Text(
                stringResource(R.string.audio_quick),
                style = T.tiny.copy(color = C.faint),
            )
        }
        // Always lays out three slots, so strips keep the same width whatever the count; mics past
        // the third are not shown.
        repeat(3) { i ->
            val ch = mics.getOrNull(i)
            if (ch == null) {
                // Same weight as a strip, so a missing mic leaves an equal-width gap.
                Spacer(Modifier.weight(1f))
            } else {
                // Keyed on ch so the lambda is rebuilt when the channel changes, since it passes
                // ch.muted; a stale value would send the old mute state to toggleMute.
                val onClick = remember(haptics, model, ch) {
                    { haptics.click(); model.toggleMute(ch.ref, ch.muted) }
                }
                QuickMic(ch, live, levels, Modifier.weight(1f).fillMaxHeight(), onClick)
            }
        }
    }
}
