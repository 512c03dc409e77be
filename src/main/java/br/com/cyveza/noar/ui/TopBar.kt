/*
 * Renders the app's top bar in Compose: a brand button and a connection pill that both call
 * onMenu, a centered tab switcher, and record and stream transport blocks. TopBar reads one
 * UiState and one ticking clock from rememberNow, and passes both down. The transport blocks turn
 * the host's counters into on-air timecodes through elapsed and timecode, adding local time only
 * while an output runs unpaused. The connection pill picks its dot color, status text and blinking
 * from the connection state first and the engine state second. Transport actions go to
 * MainViewModel, and stopping a recording or starting or ending the stream goes through HoldPill,
 * whose too-short press reports through onToast.
 */
package br.com.cyveza.noar.ui

import android.os.SystemClock
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import java.util.Locale
import kotlinx.coroutines.delay

/** Monotonic clock (`elapsedRealtime`), refreshed every 250 ms. */
@Composable
fun rememberNow(): Long {
    // Seeded with the current reading so the first frame shows a real time rather than zero; the
    // loop runs in a coroutine tied to this composition and is cancelled when the caller leaves
    // it, and each write recomposes every reader.
    val now by produceState(SystemClock.elapsedRealtime()) {
        while (true) {
            delay(250)
            value = SystemClock.elapsedRealtime()
        }
    }
    return now
}

/** `HH:MM:SS` for an elapsed span, the on-air timer format. */
fun timecode(ms: Long): String {
    // Integer division drops partial seconds and negative spans clamp to zero; for example
    // 3_725_400 ms gives s = 3725, so 1 h, 2 min and 5 s make "01:02:05". Hours are not wrapped,
    // because %02d only sets a minimum width. Locale.ROOT keeps ASCII digits whatever the device
    // locale.
    val s = (ms / 1000).coerceAtLeast(0)
    return "%02d:%02d:%02d".format(Locale.ROOT, s / 3600, s % 3600 / 60, s % 60)
}

/**
 * The host's last counter, plus the time since [at] while the output is running
 * and not paused.
 */
fun elapsed(o: OutputState, at: Long, now: Long): Long =
    o.elapsedMs + if (o.active && !o.paused) now - at else 0L

/** Stepped alpha between 1 and 0.25 for blinking dots. */
@Composable
fun blink(periodMs: Int = 1000): Float {
    // Each call remembers its own transition, so two dots composed at different moments are not in
    // phase with each other.
    val t = rememberInfiniteTransition(label = "blink")
    // RepeatMode.Restart jumps back to 1f at the start of every cycle instead of fading back, so
    // the dot goes bright, dim, bright rather than pulsing.
    val a by t.animateFloat(
        1f, 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                periodMs,
                easing = StepsEasing(2),
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "a",
    )
    return a
}

// Top bar

@Composable
fun TopBar(
    ui: UiState,
    onMenu: () -> Unit,
    onTab: (Tab) -> Unit,
    vm: MainViewModel,
    onToast: (UiText) -> Unit,
) {
    // d supplies the bar height (top), side padding (gap) and the compact flag that drives every
    // size switch below.
    val d = LocalDims.current
    val haptics = LocalHaptics.current
    val side = d.gap

    val live = ui.live
    // Read once here and handed to both transport pills, so the record and stream timers advance
    // on the same tick.
    val now = rememberNow()
    // Brand button on the left opens the menu.
    val brand = stringResource(R.string.app_name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(d.top)
            .padding(horizontal = side),
        horizontalArrangement = Arrangement.spacedBy(if (d.compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before clickable so the press ripple stays inside the pill shape, and padding
        // comes after it, so the padded margin is part of the tap target.
        Row(
            modifier = Modifier
                .height(48.dp)
                .clip(Shapes.pill)
                .clickable(
                    role = Role.Button,
                    onClickLabel = stringResource(R.string.brand_menu_desc, brand),
                    onClick = onMenu,
                )
                .padding(start = 6.dp, end = if (d.compact) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lamp()
            // On compact layouts only the Lamp remains, and the accessible click label still names
            // the app.
            if (!d.compact) {
                Text(brand, style = T.bodyStrong.copy(fontSize = T.big.fontSize * 0.8888889f))
            }
        }
        // Tapping the connection pill also opens the menu.
        ConnPill(ui, Modifier.clickable(onClick = onMenu))

        // Center -- tab switcher in a weighted Box. No tab is highlighted while
        // Settings is open.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The tab Row is centered inside the weighted Box, so it takes whatever width the left
            // and right groups leave.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One pill per Tab entry in declaration order. The when below has no else branch,
                // so a new Tab value will not compile until it gets a label.
                Tab.entries.forEach { t ->
                    val active = ui.tab == t && ui.settings == null
                    val label = when (t) {
                        Tab.MESA -> R.string.tab_mesa
                        Tab.MIXER -> R.string.tab_mixer
                        Tab.DECK -> R.string.tab_deck
                    }.let { stringResource(it) }
                    // clip precedes background so the raised highlight fills the pill shape rather
                    // than a rectangle.
                    Box(
                        Modifier
                            .height(48.dp)
                            .widthIn(min = if (d.compact) 72.dp else 96.dp)
                            .clip(Shapes.pill)
                            .background(if (active) C.raised else Color.Transparent)
                            .onPress(
                                label = label,
                                role = Role.Tab,
                                action = { onTab(t) },
                            )
                            .padding(horizontal = if (d.compact) 12.dp else 20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Inactive labels use a fixed grey rather than a theme color.
                        Text(
                            label,
                            style = T.body.copy(
                                color = if (active) C.text else Color(0xFFBBBBBB),
                                fontWeight = T.label.fontWeight,
                            ),
                        )
                    }
                }
            }
        }

        // Right -- record and stream blocks, hidden until the engine has
        // credentials.
        if (live != null && live.status?.state != EngineState.NEEDS_CREDENTIALS) {
            // When the UI is not operable the block is dimmed to 0.45 alpha but still shown, and
            // the same flag makes each pill drop its buttons.
            Row(
                modifier = Modifier.alpha(if (ui.operable) 1f else 0.45f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both pills return early on a null ui.live, which the guard above already
                // excludes.
                RecordPill(ui, now, vm, haptics, onToast, ui.operable)
                LivePill(ui, now, vm, onToast, ui.operable)
            }
        }
    }
}

// Connection pill -- status dot, session name, engine name and status text

@Composable
private fun ConnPill(ui: UiState, modifier: Modifier) {
    val d = LocalDims.current
    // Reads the ticking clock so the retry countdown stays current.
    rememberNow()
    // The rememberNow call just above discards its value; reading it only subscribes this pill to
    // the 250 ms recomposition.
    val live = ui.live
    val engineState = live?.status?.state
    // Prefer the live engine's kind, falling back to the paired host's.
    val engine = live?.engine?.kind ?: ui.active?.engine
    // engine comes from the live engine when present, otherwise from the paired host.
    val engineName = engineName(engine)
    val conn = ui.conn
    val reconnecting = conn is ConnState.Reconnecting
    val sessionName = ui.active?.name ?: ""

    // One result per branch below; blink defaults to false, so only the retrying and connecting
    // branches animate the dot.
    data class Look(val dot: Color, val meta: String?, val metaColor: Color, val blink: Boolean = false)

    // Branch order sets priority: any reconnecting, failed, connecting or idle connection hides
    // the engine state, and the engine state is consulted only otherwise. In the final branch a
    // null latency leaves meta null, so no status text is drawn.
    val look = when {
        reconnecting -> {
            // Compares against the wall clock, unlike rememberNow. The +1 rounds up: 2_500 ms left
            // gives 2 + 1 = 3, 400 ms gives 1, and 300 ms past the deadline gives 0 + 1 = 1
            // because the division truncates toward zero; only from a full second past does the
            // clamp show 0.
            val secs = ((conn.nextAt - System.currentTimeMillis()) / 1000 + 1)
                .coerceAtLeast(0L)
            Look(C.warning, stringResource(R.string.conn_retrying, secs), C.warning, blink = true)
        }
        conn is ConnState.Failed -> Look(C.pgm, stringResource(R.string.conn_failed), C.negativeInk)
        conn == ConnState.Connecting || conn == ConnState.Idle ->
            Look(C.warning, stringResource(R.string.conn_connecting), C.faint, blink = true)
        else -> when (engineState) {
            EngineState.NEEDS_CREDENTIALS ->
                Look(C.pgm, stringResource(R.string.conn_auth), C.negativeInk)
            EngineState.FAILED -> Look(C.pgm, stringResource(R.string.conn_failed), C.negativeInk)
            EngineState.OFFLINE, EngineState.CONNECTING ->
                Look(C.warning, stringResource(R.string.conn_engine_off, engineName), C.warning)
            else -> Look(
                C.pvw,
                ui.latencyMs?.let { stringResource(R.string.conn_latency, it) },
                C.faint,
            )
        }
    }

    Row(
        modifier = modifier
            .height(48.dp)
            .clip(Shapes.pill)
            .background(C.surface)
            .padding(horizontal = if (d.compact) 12.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The blinking transition is composed only while look.blink is true, so it restarts from
        // full alpha each time the pill enters a blinking state.
        Box(
            Modifier
                .size(8.dp)
                .alpha(if (look.blink) blink() else 1f)
                .clip(Shapes.pill)
                .background(look.dot),
        )
        // Session name, capped in width on Compact.
        Text(
            sessionName,
            style = T.small.copy(fontWeight = T.label.fontWeight),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = if (d.compact) Modifier.widthIn(max = 96.dp) else Modifier,
        )
        Text(
            engineName,
            style = T.label.copy(color = C.muted),
            maxLines = 1,
            modifier = Modifier
                .clip(Shapes.pill)
                .background(C.raised)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
        // Compared with true so a null engine or null flag shows no badge.
        if (live?.engine?.simulated == true) {
            Text(
                stringResource(R.string.conn_simulated),
                style = T.label.copy(color = C.warning),
                maxLines = 1,
                modifier = Modifier
                    .clip(Shapes.pill)
                    .background(C.warningBg)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        // Faint status text (latency) is dropped on Compact.
        look.meta?.let { meta ->
            if (!d.compact || look.metaColor != C.faint) {
                // The check is on color, so the connecting text, which is also faint, is hidden on
                // compact too, while warning and failure texts always show.
                Text(meta, style = T.small.copy(color = look.metaColor), maxLines = 1)
            }
        }
    }
}

/**
 * A transport block: a fixed-height pill holding a state readout and its
 * actions. [onAir] fills it with the program color.
 */
@Composable
private fun OutPill(onAir: Boolean, content: @Composable () -> Unit) {
    // The 6 dp end padding keeps trailing buttons close to the pill's right edge, and the 48 dp
    // height matches the other top-bar pills.
    Row(
        modifier = Modifier
            .height(48.dp)
            .clip(Shapes.pill)
            .background(if (onAir) C.pgm else C.surface)
            .padding(start = 16.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Callers use return@OutPill inside this lambda to stop after the readout, leaving the
        // buttons out.
        content()
    }
}

/**
 * Two-line readout: a label row, optionally led by a red dot blinking at 1200 ms, above the value.
 * valueOff swaps the large value style for a faint body style, and on compact layouts it also
 * removes the label row.
 */
@Composable
private fun OutState(
    label: String,
    labelColor: Color,
    value: String,
    valueOff: Boolean,
    dot: Boolean = false,
) {
    val compact = LocalDims.current.compact
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Compact layouts drop the label while the output is off.
        if (!(compact && valueOff)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (dot) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .alpha(blink(1200))
                            .clip(Shapes.pill)
                            .background(C.pgm),
                    )
                    Spacer(Modifier.size(6.dp))
                }
                Text(
                    label,
                    style = T.tiny.copy(color = labelColor, lineHeight = T.tiny.fontSize * 1.15f),
                    maxLines = 1,
                )
            }
        }
        Text(
            value,
            style = if (valueOff)
                T.body.copy(
                    color = C.faint,
                    fontWeight = T.label.fontWeight,
                    lineHeight = T.body.fontSize * 1.15f,
                )
            else
                T.big.copy(
                    fontSize = T.big.fontSize * 0.9444444f,
                    lineHeight = T.big.fontSize * 1.15f,
                ),
            maxLines = 1,
        )
    }
}

/**
 * Record transport block; it never uses the program fill, and the timer counts only while the
 * recording is active and not paused.
 */
@Composable
private fun RecordPill(
    ui: UiState,
    now: Long,
    vm: MainViewModel,
    haptics: Haptics,
    onToast: (UiText) -> Unit,
    operable: Boolean,
) {
    val live = ui.live ?: return
    val o = live.state.record
    // counting drives the label color, the dot and the large-value style together.
    val counting = o.active && !o.paused
    // Transitional phases are checked before paused and active, so "starting" and "stopping" win.
    // For example, with elapsedMs 65_000 and now 5_000 ms past recordAt, a running recording shows
    // "00:01:10"; a paused one shows "00:01:05" inside rec_paused, since elapsed adds nothing
    // while paused.
    val display = when {
        o.phase == OutputPhase.STARTING -> stringResource(R.string.out_starting)
        o.phase == OutputPhase.STOPPING -> stringResource(R.string.out_stopping)
        o.paused -> stringResource(R.string.rec_paused, timecode(elapsed(o, live.recordAt, now)))
        o.active -> timecode(elapsed(o, live.recordAt, now))
        else -> stringResource(R.string.rec_stopped)
    }
    OutPill(onAir = false) {
        OutState(
            label = stringResource(R.string.rec_label),
            labelColor = if (counting) C.negativeInk else C.faint,
            value = display,
            valueOff = !counting,
            dot = counting,
        )
        // Disabled: readout only.
        if (!operable) return@OutPill
        // Buttons follow phase OFF first, then the active flag; a recording that is neither OFF
        // nor active shows the readout only.
        if (o.phase == OutputPhase.OFF) {
            Pill(
                stringResource(R.string.rec_start),
                onClick = { haptics.click(); vm.startRecord() },
                style = T.small.copy(fontWeight = T.bodyStrong.fontWeight),
                height = 36.dp,
            )
        } else if (o.active) {
            // Pause/resume when supported, then Stop, which is hold-confirmed.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pause appears only when the host reports the capability; the call passes the
                // opposite of the current paused flag.
                if (live.caps.recordPause) {
                    Pill(
                        stringResource(if (o.paused) R.string.rec_resume else R.string.rec_pause),
                        onClick = { haptics.click(); vm.pauseRecord(!o.paused) },
                        style = T.small.copy(fontWeight = T.bodyStrong.fontWeight),
                        height = 36.dp,
                    )
                }
                // Unlike the Pill buttons here, no haptic click is fired by this call.
                HoldPill(
                    stringResource(R.string.rec_stop),
                    onTooShort = { onToast(UiText.res(R.string.hold_toast)) },
                    onDone = { vm.stopRecord() },
                )
            }
        }
    }
}

@Composable
private fun LivePill(
    ui: UiState,
    now: Long,
    vm: MainViewModel,
    onToast: (UiText) -> Unit,
    operable: Boolean,
) {
    val live = ui.live ?: return
    val o = live.state.stream
    // onAir follows the active flag, not the phase, and controls the red fill, the on-air label
    // and the value style.
    val onAir = o.active
    // No else branch, so a new OutputPhase must be handled here to compile; only ON shows a
    // timecode.
    val text = when (o.phase) {
        OutputPhase.STARTING -> stringResource(R.string.out_starting)
        OutputPhase.STOPPING -> stringResource(R.string.out_stopping)
        OutputPhase.RECONNECTING -> stringResource(R.string.out_reconnecting)
        OutputPhase.ON -> timecode(elapsed(o, live.streamAt, now))
        OutputPhase.OFF -> stringResource(R.string.live_off)
    }
    OutPill(onAir) {
        OutState(
            label = stringResource(if (onAir) R.string.live_onair else R.string.live_label),
            labelColor = if (onAir) Color(0xFFFFD9D9) else C.faint, // light tint, readable on the program-colored fill
            value = text,
            valueOff = !onAir,
        )
        // Disabled: readout only.
        if (!operable) return@OutPill
        // Starting and ending the stream are both hold-confirmed.
        when (o.phase) {
            // Starting is the primary hold action while the stream is off.
            OutputPhase.OFF -> HoldPill(
                text = stringResource(R.string.live_start),
                onTooShort = { onToast(UiText.res(R.string.hold_toast)) },
                onDone = { vm.startStream() },
                primary = true,
            )
            // Reconnecting still offers End; the translucent black keeps the button visible on the
            // program-colored fill.
            OutputPhase.ON, OutputPhase.RECONNECTING -> HoldPill(
                text = stringResource(R.string.live_end),
                onTooShort = { onToast(UiText.res(R.string.hold_toast)) },
                onDone = { vm.stopStream() },
                color = Color.Black.copy(alpha = 0.28f),
            )
            // While a start or stop is in progress there is no button, only the readout.
            OutputPhase.STARTING, OutputPhase.STOPPING -> Unit
        }
    }
}
