package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

// Program card: the bus program label, the dual-output badge or note, and the current program name.
@Composable
private fun ProgramCard(live: Live) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The fixed 22dp height keeps the row the same size whether or not the badge is shown.
        Row(
            Modifier.fillMaxWidth().height(22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(stringResource(R.string.bus_pgm), style = T.bodyStrong.copy(color = C.pgmLabel))
            if (live.caps.dualOutput) {
                Text(
                    stringResource(R.string.dual),
                    Modifier.clip(Shapes.pill).background(C.raised)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = T.label.copy(color = C.muted),
                )
            }
            // The weighted spacer takes the leftover width and pushes the note to the right edge.
            Spacer(Modifier.weight(1f))
            // When dual output is off, the note explains the missing thumbnails instead.
            Text(
                stringResource(if (live.caps.dualOutput) R.string.dual_note else R.string.screen_no_thumbs),
                style = T.tiny.copy(color = C.faint),
            )
        }
        // The same shape is used for the clip and the border, so the 4dp border follows the
        // rounded corners.
        val shape = RoundedCornerShape(12.dp)
        Box(
            Modifier.fillMaxWidth().height(132.dp)
                .clip(shape).background(C.surface).border(4.dp, C.pgm, shape)
                .padding(horizontal = 32.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // With no current program this shows an empty string, but the box keeps its fixed
            // 132dp height, so the card does not collapse. One line with an ellipsis stops long
            // names from wrapping past that height.
            Text(
                live.state.program?.name.orEmpty(),
                style = T.title.copy(fontSize = 40.sp, lineHeight = 46.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
