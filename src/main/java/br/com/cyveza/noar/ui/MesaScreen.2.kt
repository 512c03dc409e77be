package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.cyveza.noar.R
import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import br.com.cyveza.noar.ui.theme.localDims

// Monitores de preview e programa, com os controles de take, cut e estúdio entre eles.
@Composable
private fun FullMonitors(state: UiState, live: Live, model: MainViewModel) {
    val dims = localDims.current; val haptics = localHaptics.current
    val thumbs by model.thumbs.collectAsStateWithLifecycle()
    // Sem barramento Preview, o monitor PVW mostra um aviso de "Studio Mode" desligado.
    val prevAware = live.caps.previewBus
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dims.gap),
        verticalAlignment = Alignment.Top
    ) {
        Monitor(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.bus_pvw),
            labelColor = if (prevAware) C.pvw else C.faint,
            tally = if (prevAware) live.state.preview?.name else null,
            tallyColor = if (prevAware) C.pvw else null,
            bitmap = live.state.preview?.let { thumbs[it.key] },
            fps = live.config.captureFps,
            dim = state.conn !is ConnState.Connected,
        ) {
            // The overlay covers the monitor only when there is no Preview bus; otherwise the slot
            // stays empty.
            if (!prevAware)
                Column(
                    Modifier.fillMaxSize().background(C.surface).padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
                ) {
                    Column {
                        Text(stringResource(R.string.screen_studio_off), style = T.big)
                        Text(
                            stringResource(R.string.screen_studio_off_text),
                            modifier = Modifier.widthIn(max = 340.dp),
                            style = T.body.copy(color = C.muted)
                        )
                    }
                    // Engines without the toggle show only the message, with no way to enable the
                    // mode from here.
                    if (live.caps.studioModeToggle)
                        Pill(
                            stringResource(R.string.screen_enable_studio),
                            primary = true, can = state.operable,
                            onClick = { haptics.click(); model.setStudioMode(true) }
                        )
                }
        }
        // Fixed-width middle column; both monitors share the remaining width equally through
        // weight(1f).
        Column(
            Modifier.width(152.dp).padding(top = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Take e Cut só valem com barramento Preview e controle liberado.
            val canTake = prevAware && state.operable
            val xpoint = live.state.transition
            // The box is a little wider than tall: in the 152dp column, 152 / 1.0857143 gives a
            // height of about 140dp.
            PressBox(
                Modifier.fillMaxWidth().aspectRatio(1.0857143f),
                active = canTake, onGo = { haptics.click(); model.take(false) },
                shape = Shapes.card,
                color = if (canTake) C.text else C.surface
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.take),
                        style = T.title.copy(
                            color = if (canTake) Color.Black else C.dim,
                            fontSize = 22.sp
                        )
                    )
                    // An ongoing transition wins over the transition name and duration; with
                    // neither, the line is not shown.
                    val xtxt = when {
                        live.state.transitioning -> stringResource(R.string.transitioning)
                        xpoint != null && live.caps.transitionInfo ->
                            stringResource(R.string.transition_meta, xpoint.name, xpoint.durationMs)
                        else -> null
                    }
                    if (xtxt != null)
                        Text(
                            xtxt,
                            style = T.tiny.copy(
                                color = if (canTake) Color(0xFF444444) else C.dim,
                                fontWeight = T.label.fontWeight
                            )
                        )
                }
            }
            PressBox(
                Modifier.fillMaxWidth().height(72.dp), active = canTake,
                onGo = { haptics.click(); model.take(true) }, shape = Shapes.card,
                color = if (canTake) C.raised else C.surface
            ) {
                Text(
                    stringResource(R.string.cut), style = T.big.copy(
                        color = if (canTake) C.text else C.dim
                    )
                )
            }
            // Só engines com modo Estúdio explícito oferecem a chave Estúdio.
            if (live.caps.studioModeToggle)
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Shapes.card).background(C.surface)
                        .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Read once so the visible text and the switch label stay identical.
                    val studio = stringResource(R.string.studio)
                    Text(
                        studio,
                        style = T.small.copy(color = C.muted), modifier = Modifier.weight(1f)
                            .padding(end = 6.dp)
                    )
                    // Sends the negation of the studio mode read at click time, so the request
                    // always opposes the last state received rather than the switch's own
                    // position.
                    Switch(live.state.studioMode, onToggle = {
                        haptics.click(); model.setStudioMode(!live.state.studioMode)
                    }, can = state.operable, label = studio)
                }
        }
        // Program is not gated by the Preview bus and never gets an overlay.
        Monitor(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.bus_pgm),
            labelColor = C.pgmLabel,
            tally = live.state.program?.name,
            tallyColor = C.pgm,
            bitmap = live.state.program?.let { thumbs[it.key] },
            fps = live.config.captureFps,
            dim = state.conn !is ConnState.Connected,
        ) {}
    }
}
