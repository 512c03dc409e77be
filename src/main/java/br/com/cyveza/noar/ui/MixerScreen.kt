/*
 * Renders an audio mixer with one strip per channel. MixerScreen gets the channel list from
 * Reconciler, sizes the strips so they share the width or scroll, and gives each Strip the view
 * model's cached fader value when one exists. Strip stacks a header, a dB readout, Scale, Fader,
 * two optional meters and a mute pill. Scale, Fader's gesture handler and its Canvas all inset the
 * travel by 20 dp top and bottom, so tick labels line up with the grip. Fader turns vertical drags
 * into positions from 0 to 1, reporting each step through faderDrag and ending with faderRelease;
 * accessibility setProgress calls the same pair at once.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.FaderScale
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

/**
 * Audio mixer panel: one strip per channel. Fader positions come from the local fader cache and fall back to
 * the channel's reported position.
 */
@Composable
fun MixerScreen(ui: UiState, live: Live, vm: MainViewModel) {
    val d = LocalDims.current
    // Kept as a State object and passed down unread, so this function never reads the meter map
    // itself.
    val meters = vm.meters.collectAsStateWithLifecycle()
    // Keyed by channel ref key; a channel with no entry gets null, and Strip then uses the
    // channel's reported position.
    val faders by vm.faders.collectAsStateWithLifecycle()
    // Recomputed on every recomposition from the current config and state.
    val channels = Reconciler.mixerChannels(live.config, live.state)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!live.caps.meters) {
            Text(stringResource(R.string.mixer_no_meters), style = T.small.copy(color = C.muted), modifier = Modifier.padding(horizontal = 4.dp))
        }
        // Strips share the width evenly but never shrink below the floor; past that the row scrolls.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val floor = if (d.compact) 144.dp else 176.dp
            // For example, with 600 dp, a 12 dp gap and 3 channels, the fit is (600 - 24) / 3 =
            // 192 dp. With 5 channels it is (600 - 48) / 5 = 110.4 dp, below the 176 dp floor, so
            // the row becomes 5 × 176 + 48 = 928 dp and scrolls. With no channels, the coercions
            // make the fit equal maxWidth instead of dividing by zero.
            val fit = (maxWidth - d.gap * (channels.size - 1).coerceAtLeast(0)) / channels.size.coerceAtLeast(1)
            val stripW = if (fit < floor) floor else fit
            // Strip order stays left to right regardless of the layout direction.
            PhysicalLtr {
                Row(
                    Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(d.gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lookup may return null for channels that have no cached fader value.
                    channels.forEach { chan -> Strip(chan, faders[chan.ref.key], live, ui.operable, meters, vm, Modifier.width(stripW).fillMaxHeight()) }
                }
            }
        }
    }
}

/** Localized label for an audio source kind. */
@Composable
fun kindLabel(k: AudioKind): String = stringResource(
    when (k) {
        // The when has no else branch, so it compiles only while these branches cover every
        // AudioKind value.
        AudioKind.MIC -> R.string.kind_mic
        AudioKind.DESKTOP -> R.string.kind_desktop
        AudioKind.MEDIA -> R.string.kind_media
        AudioKind.BROWSER -> R.string.kind_browser
        AudioKind.OTHER -> R.string.kind_other
    },
)

/** One channel strip: name and kind, dB readout, scale, fader, meters and a mute pill. */
@Composable
private fun Strip(
    chan: AudioChannel,
    cached: Float?,
    live: Live,
    enabled: Boolean,
    meters: State<Map<String, MeterLevel>>,
    model: MainViewModel,
    modifier: Modifier,
) {
    val d = LocalDims.current
    val haptics = LocalHaptics.current
    val cap = live.caps.faderScale
    // A cached value takes precedence over the channel's reported position, even when the two
    // differ.
    val pos = cached ?: chan.position
    // Muted strips get the negative background.
    Column(
        modifier.clip(Shapes.card).background(if (chan.muted) C.negativeBg else C.surface)
            .padding(
                start = if (d.compact) 12.dp else 16.dp,
                top = if (d.compact) 12.dp else 16.dp,
                end = if (d.compact) 12.dp else 16.dp,
                bottom = 12.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (d.compact) 8.dp else 12.dp),
    ) {
        // Header: channel name and kind, one line each.
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                chan.ref.name, style = T.bodyStrong.copy(color = if (chan.muted) C.negativeInk else C.text),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(kindLabel(chan.kind), style = T.tiny.copy(color = C.faint), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // dB readout of the current fader position.
        Text(dbText(FaderCurve.dbOf(pos, cap)), style = T.title.copy(color = if (chan.muted) C.faint else C.text, fontSize = if (d.compact) 18.sp else 22.sp))
        // Fader + scale + meters (the flexible core of the strip).
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Scale(cap, Modifier.width(if (d.compact) 26.dp else 30.dp).fillMaxHeight())
            // The fader takes whatever width remains after the scale and the meters.
            Fader(chan, pos, cap, enabled, Modifier.weight(1f).fillMaxHeight(), model)
            // The meter column is left out entirely when the capabilities report no meters.
            if (live.caps.meters) {
                Row(
                    Modifier.width(if (d.compact) 20.dp else 26.dp).fillMaxHeight().padding(vertical = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
                ) {
                    // The two meters for this channel differ only by the index argument, 0 here
                    // and 1 below.
                    Meter(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(3.dp)), true, meters, chan.ref.key, 0, chan.muted)
                    Meter(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(3.dp)), true, meters, chan.ref.key, 1, chan.muted)
                }
            }
        }
        // Mute pill: highlighted while the channel is muted.
        val muteBg = if (chan.muted) C.pgm else C.raised
        // The click lambda is re-created when the channel changes, so toggleMute always receives
        // the muted flag of the channel shown.
        Pill(
            stringResource(if (chan.muted) R.string.muted else R.string.mute),
            Modifier.fillMaxWidth(),
            height = if (d.compact) 48.dp else 56.dp, color = muteBg,
            desc = stringResource(if (chan.muted) R.string.unmute_desc else R.string.mute_desc, chan.ref.name),
            onClick = remember(haptics, model, chan) { { haptics.click(); model.toggleMute(chan.ref, chan.muted) } },
        )
    }
}

/** dB scale, top to bottom at the same height as the fader travel. */
@Composable private fun Scale(cap: FaderScale, modifier: Modifier) {
    // Tick labels come from the same scale the fader uses, so they match its curve.
    val ticks = FaderCurve.ticks(cap)
    BoxWithConstraints(modifier) {
        val padTop = 20.dp
        ticks.forEach { t ->
            val p = FaderCurve.positionOf(t.toFloat(), cap)
            // For example, at a height of 300 dp and p = 0.75: 20 + 260 × 0.25 = 85 dp. The 6 dp
            // upward offset sets the 11 sp label around that line instead of below it.
            val y = padTop + (maxHeight - 2 * padTop) * (1f - p)
            Text(
                t.toString(), Modifier.align(Alignment.TopEnd).offset(y = y - 6.dp),
                style = T.tiny.copy(color = C.faint, fontSize = 11.sp, lineHeight = 11.sp),
            )
        }
        // The bottom of the travel, position 0, gets the "-∞" label.
        Text("-∞", Modifier.align(Alignment.TopEnd).offset(y = padTop + (maxHeight - 2 * padTop) - 6.dp),
            style = T.tiny.copy(color = C.faint, fontSize = 11.sp, lineHeight = 11.sp))
    }
}

/** Vertical fader: canvas track, fill and grip, dragged by touch and committed on release. */
@Composable
private fun Fader(
    chan: AudioChannel,
    pos: Float,
    cap: FaderScale,
    enabled: Boolean,
    modifier: Modifier,
    model: MainViewModel,
) {
    val haptics = LocalHaptics.current
    val density = LocalDensity.current
    // Starts at 1 until onSizeChanged reports the real height. The gesture code also coerces
    // travel to at least 1 px, so its divisor stays positive.
    val heightPx = remember { mutableFloatStateOf(1f) }
    // Read by the Canvas, so starting or ending a drag redraws the grip in its drag colour.
    val dragging = remember { mutableStateOf(false) }
    // The pointer coroutine outlives recompositions; this lets it read the current position without restarting.
    val posState = rememberUpdatedState(pos)
    // Calibration points: every scale tick plus both ends of the travel.
    val snapPoints = remember(cap) { FaderCurve.ticks(cap).map { FaderCurve.positionOf(it.toFloat(), cap) } + listOf(0f, 1f) }
    val desc = stringResource(R.string.vol_desc, chan.ref.name)
    // Recomputed from pos on each composition, so accessibility services hear the current dB
    // value.
    val stateDesc = dbText(FaderCurve.dbOf(pos, cap))
    Box(
        modifier
            .onSizeChanged { heightPx.floatValue = it.height.toFloat() }
            .semantics(mergeDescendants = false) {
                contentDescription = desc
                stateDescription = stateDesc
                // The 0..1 range matches the normalized position used everywhere in this fader.
                progressBarRangeInfo = ProgressBarRangeInfo(pos, 0f..1f)
                // When disabled, no setProgress action is exposed.
                if (enabled) {
                    // Accessibility adjustments are committed at once.
                    setProgress { v -> model.faderDrag(chan.ref, v); model.faderRelease(chan.ref); true }
                }
            }
            .pointerInput(enabled, chan.ref.key, snapPoints) {
                // Disabled faders take no gestures. Because enabled and the scale's points are
                // keys of this block, a change to either restarts the handler.
                if (!enabled) return@pointerInput
                // This is the same 20 dp inset that the Canvas and Scale use, converted to pixels
                // for touch math.
                val padTop = with(density) { 20.dp.toPx() }
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Travel is measured once per gesture, at touch-down. A resize during a drag
                    // takes effect from the next gesture.
                    val travel = (heightPx.floatValue - 2 * padTop).coerceAtLeast(1f)
                    // Starts from the latest pos through posState, because pos is not a key and
                    // this block is not restarted when it changes.
                    var value = posState.value
                    dragging.value = true
                    try {
                        // Moving up gives a negative y change, which raises the value. For
                        // example, with 260 px of travel, a 26 px upward move adds 0.1, clamped to
                        // 0..1.
                        drag(down.id) { change ->
                            val next = (value - change.positionChange().y / travel).coerceIn(0f, 1f)
                            // Tick whenever the drag passes a calibration point.
                            if (snapPoints.any { it != value && it in minOf(value, next)..maxOf(value, next) }) haptics.click()
                            // The check above skips a point equal to the old value, so moving off
                            // a tick the grip rests on does not click a second time.
                            value = next
                            // Consumed so that other pointer handlers, such as the row's
                            // horizontal scroll, treat this movement as already used.
                            change.consume()
                            // Every drag step is reported, not only the final value.
                            model.faderDrag(chan.ref, value)
                        }
                    } finally {
                        // The finally block also runs when the gesture is cancelled or the handler
                        // restarts on a key change. The grip colour always resets, and
                        // faderRelease is always called.
                        dragging.value = false
                        model.faderRelease(chan.ref)
                    }
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val padTop = 20.dp.toPx()
            val travel = size.height - 2 * padTop
            val trackW = 6.dp.toPx()
            // Track, then the level fill rising from the bottom.
            drawRoundRect(Color(0xFF222222), Offset(w / 2 - trackW / 2, padTop), Size(trackW, travel), CornerRadius(trackW / 2))
            // At pos 0 the fill is empty; at pos 1 it covers the whole track.
            val fillH = travel * pos
            drawRoundRect(
                Color(0xFF8A8A8A),
                Offset(w / 2 - trackW / 2, padTop + travel - fillH), Size(trackW, fillH), CornerRadius(trackW / 2),
            )
            // Grip width follows the strip width, never wider than the strip.
            val gripW = minOf((if (size.width > 90.dp.toPx()) 80.dp else 64.dp).toPx(), size.width)
            val gripH = 40.dp.toPx()
            // The grip is centred on the position. At pos 1, gripY = 20 dp - 20 dp = 0, so the
            // grip touches the top; at pos 0 its bottom meets the bottom edge.
            val gripY = padTop + travel * (1f - pos) - gripH / 2
            // Dragging takes precedence over the muted colour.
            val gripColor = when {
                dragging.value -> Color.White
                chan.muted -> Color(0xFF8A8A8A)
                else -> Color(0xFFD9D9D9)
            }
            // The grip is drawn after the track and fill, so it covers them.
            drawRoundRect(gripColor, Offset(w / 2 - gripW / 2, gripY), Size(gripW, gripH), CornerRadius(10.dp.toPx()))
            // Center line across the grip.
            drawRect(Color(0xFF111111), Offset(w / 2 - gripW / 2 + 10.dp.toPx(), gripY + gripH / 2 - 1.dp.toPx()), Size(gripW - 20.dp.toPx(), 2.dp.toPx()))
        }
    }
}
