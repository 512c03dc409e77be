package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.T

/** Borda tracejada arredondada desenhada por cima do conteúdo. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = 2.dp): Modifier =
    this.drawWithContent {
        // The content is drawn first so the border ends up on top of it.
        drawContent()
        val stroke = width.toPx()
        // Strokes are centred on their path, so inset by half the stroke and shrink by a full
        // stroke to keep the border inside the bounds. For example, a 4 px stroke gives a 2 px
        // inset and a rectangle 4 px narrower and shorter.
        val inset = stroke / 2f
        // The dash pattern is 10 px on and 8 px off in raw pixels, so it does not scale with
        // density.
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
            ),
        )
    }

// ─── Fileira de emissão (PGM / PVW) ─────────────────────────────

@Composable
private fun BusRow(
    isPgm: Boolean,
    scenes: List<Scene>,
    s: UiState,
    live: Live,
    model: MainViewModel,
    modifier: Modifier,
) {
    val haptics = LocalHaptics.current
    val dims = LocalDims.current
    // Habilitado quando operável e, fora do PGM, só se houver barramento de preview.
    val pgmEnabled = s.operable && (isPgm || live.caps.previewBus)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top, // o rótulo fica ao lado da 1ª linha, não no meio
    ) {
        // Rótulo do barramento: nome + pista
        Column(
            modifier = Modifier
                .width(120.dp)
                .fillMaxHeight()
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(if (isPgm) R.string.bus_pgm else R.string.bus_pvw),
                style = T.big.copy(
                    color = when {
                        // PGM always gets its own colour. PVW is coloured only when there is a
                        // preview bus and otherwise looks faint, matching the hint below.
                        isPgm -> C.pgmLabel
                        live.caps.previewBus -> C.pvw
                        else -> C.faint
                    },
                ),
            )
            Text(
                stringResource(
                    if (isPgm) R.string.bus_pgm_hint
                    else if (live.caps.previewBus) R.string.bus_pvw_hint
                    else R.string.bus_no_studio
                ),
                style = T.tiny.copy(color = C.faint),
            )
        }

        // Parede de monitores: ocupa o restante da fileira.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
            // The BoxWithConstraints scope is passed so the wall can size itself from the space
            // left in the row.
            BusMonitorWall(dims, scenes, isPgm, live, s, pgmEnabled, haptics, model, this)
        }
    }
}
