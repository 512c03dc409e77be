package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

// Lays out one channel's mute strip: name, level or dB readout, optional meter and mute pill.
@Composable
private fun QuickMic(
  channel: AudioChannel,
  live: Live,
  levels: State<Map<String, MeterLevel>>,
  modifier: Modifier,
  onMute: () -> Unit
) {
  // Clipping before the background makes the muted or normal fill follow the button shape instead
  // of a square.
  Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier.clip(Shapes.btn).background(if (channel.muted) C.negativeBg
    else C.surface).padding(start = 16.dp, end = 8.dp)
  ) {
    // Takes whatever width the mute pill leaves.
    Column(
      modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // Weighted, single-line and ellipsized, so a long channel name shrinks rather than pushing
        // the readout out of the row.
        Text(
          channel.ref.name, Modifier.weight(1f),
          style = T.body.copy(color = if (channel.muted) C.negativeInk else C.text, fontSize = 14.sp, fontWeight = T.label.fontWeight),
          softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // Live level when the device reports meters, otherwise the fader position in dB.
        if (live.caps.meters) LevelText(
          levels,
          channel.ref.key
        ) else Text(
          dbText(FaderCurve.dbOf(channel.position, live.caps.faderScale)),
          style = T.tiny.copy(color = C.faint)
        )
      }
      // The meter follows the same meters capability as the readout above, so the bar and live
      // level appear together. A 3dp corner on a 6dp bar gives fully rounded ends.
      if (live.caps.meters) Meter(
        Modifier.fillMaxWidth().height(6.dp)
          .clip(RoundedCornerShape(3.dp)), false, levels, channel.ref.key, null, channel.muted
      )
    }
    // The description names the channel and the action, while the visible label only shows the
    // state.
    Pill(
      stringResource(if (channel.muted) R.string.muted else R.string.mute),
      onClick = onMute,
      modifier = Modifier.widthIn(min = 88.dp),
      bg = if (channel.muted) C.pgm else C.raised,
      style = T.small.copy(fontWeight = T.bodyStrong.fontWeight),
      contentDescription = stringResource(if (channel.muted) R.string.unmute_desc else R.string.mute_desc, channel.ref.name)
    )
  }
}
