/*
 * Compose building blocks for tappable controls. PressBox clips and colours a box, shrinks it
 * while a pointer is down and runs its action on release; Pill puts styled text on top of it.
 * HoldPill grows a fill during a press and calls onDone only if the fill finished before release,
 * otherwise onTooShort, using haptics read from LocalHaptics. Modifier.onPress gives tap handling
 * without scale feedback and drives Switch. PressBox, HoldPill and onPress also expose a semantics
 * click so accessibility services can trigger the same action.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

import kotlinx.coroutines.launch

/**
 * The default throws, so any composable that reads LocalHaptics.current, such as HoldPill, fails
 * during composition unless an enclosing CompositionLocalProvider supplies a Haptics.
 */
val LocalHaptics = staticCompositionLocalOf<Haptics> { error("Haptics") }

/** Press feedback (0.97 scale while pressed) + tap with semantics. */
@Composable
fun PressBox(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    shape: Shape = Shapes.btn,
    color: Color = C.surface,
    onPress: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Local press state drives only the scale; it is ignored while disabled.
    var pressed by remember { mutableStateOf(false) }
    // The pointerInput block below is keyed only on enabled, so it reads the latest onPress
    // through this state instead of restarting when the lambda changes.
    val action by rememberUpdatedState(onPress)
    Box(
        modifier
            .scale(if (pressed && enabled) 0.97f else 1f)
            .clip(shape)
            .background(color)
            .semantics {
                role = Role.Button
                if (label != null) contentDescription = label
                // Returning true reports the accessibility click as handled; no click action is
                // exposed while disabled.
                if (enabled) onClick { action(); true }
            }
            .pointerInput(enabled) {
                // pointerInput restarts when enabled changes, so a disabled box simply installs no
                // gesture loop and gets no scale or action.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets the press register even if a child already
                    // consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    pressed = true
                    // This is null when the gesture is cancelled, so the action runs only on a
                    // real release.
                    val up = waitForUpOrCancellation()
                    pressed = false
                    if (up != null) action()
                }
            },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    height: Dp = 48.dp,
    color: Color? = null,
    textColor: Color? = null,
    style: TextStyle = T.bodyStrong,
    desc: String? = null,
    onClick: () -> Unit,
) {
    // Explicit colours win over the primary defaults; for example, primary with no color gives a
    // C.text background and black text.
    val bg = color ?: if (primary) C.text else C.raised
    val fg = textColor ?: if (primary) Color.Black else C.text
    // When disabled, the background switches to C.surface and the text to C.dim, and a 48dp
    // minimum width keeps the touch target usable.
    PressBox(
        modifier.height(height).defaultMinSize(minWidth = 48.dp),
        enabled = enabled, label = desc, shape = Shapes.pill, color = if (enabled) bg else C.surface,
        onPress = onClick,
    ) { Text(text, Modifier.padding(horizontal = 20.dp), maxLines = 1, style = style.copy(color = if (enabled) fg else C.dim)) }
}

/** Pill with hold-to-confirm: a fill grows while held; releasing before it is full reports onTooShort. */
@Composable
fun HoldPill(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    color: Color = C.raised,
    onTooShort: () -> Unit,
    onDone: () -> Unit,
) {
    // The fill fraction from 0 to 1 is shared between the draw step and the gesture loop.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    val done by rememberUpdatedState(onDone)
    val short by rememberUpdatedState(onTooShort)
    val bg = if (primary) C.text else color
    val fg = if (primary) Color.Black else C.text
    val desc = stringResource(R.string.hold_desc, text)
    Box(
        modifier
            .height(36.dp)
            .clip(Shapes.pill)
            .background(bg)
            .drawWithContent {
                // The fill covers width times progress, so at 0.5 on a 200px pill it spans 100px;
                // it is drawn before the content so the text stays on top.
                drawRect(
                    color = if (primary) Color.Black.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.28f),
                    size = size.copy(width = size.width * progress.value),
                )
                drawContent()
            }
            .semantics {
                contentDescription = desc
                role = Role.Button
                // The accessibility click skips the hold and confirms directly.
                onClick { done(); true }
            }
            .pointerInput(Unit) {
                // Keyed on Unit, this loop never restarts and reaches the callbacks through the
                // updated-state values above.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // The fill runs outside the gesture scope; it is complete only once the hold lasted long enough.
                    val fill = scope.launch {
                        progress.snapTo(0f)
                        // A damping ratio of 1 means no overshoot, and the low stiffness sets how
                        // long the hold takes, so the job completes only after the fill settles at
                        // 1.
                        progress.animateTo(1f, spring(dampingRatio = 1f, stiffness = 70f))
                        haptics.click()
                    }
                    val up = waitForUpOrCancellation()
                    // Read before cancel, because cancelling also ends the job; completion
                    // includes the animation reaching 1 and haptics.click().
                    val full = fill.isCompleted
                    fill.cancel()
                    // The fill resets after every release, whether the hold succeeded or not.
                    scope.launch { progress.snapTo(0f) }
                    // A cancelled gesture counts as too short even if the fill had completed.
                    if (up != null && full) { haptics.confirm(); done() } else short()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, Modifier.padding(horizontal = 14.dp), maxLines = 1,
            style = T.small.copy(color = fg, fontWeight = T.bodyStrong.fontWeight),
        )
    }
}

/** Tap with semantics, without visual press feedback. */
fun Modifier.onPress(
    enabled: Boolean = true,
    label: String? = null,
    role: Role = Role.Button,
    action: () -> Unit,
): Modifier = this.semantics {
    this.role = role
    if (label != null) contentDescription = label
    if (enabled) onClick { action(); true }
}.pointerInput(enabled, action) {
    if (!enabled) return@pointerInput
    awaitEachGesture {
        // The down pointer's id is kept so the loop follows only that finger.
        val down = awaitFirstDown(requireUnconsumed = false)
        var open = true
        // The loop ends once that pointer is no longer pressed or no longer appears in the event,
        // and the action then runs without a cancellation check.
        while (open) open = awaitPointerEvent().changes.any { it.id == down.id && it.pressed }
        action()
    }
}

/** A lit ring with a filled centre in the program colour. */
@Composable
fun Lamp(modifier: Modifier = Modifier.size(32.dp), alpha: Float = 1f) = Canvas(modifier) {
    // u maps a 48-unit design grid onto the canvas; with a 96px minimum dimension u is 2, giving a
    // 38px ring radius, a 6px stroke and a 22px centre dot.
    val u = size.minDimension / 48f
    val c = Offset(size.width / 2f, size.height / 2f)
    // The ring is drawn at 55% of the given alpha, so it stays dimmer than the centre.
    drawCircle(C.pgm.copy(0.55f * alpha), 19f * u, c, style = Stroke(3f * u))
    drawCircle(C.pgm.copy(alpha), 11f * u, c)
}

@Composable
fun Toast(text: String, modifier: Modifier = Modifier) = Row(
    modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFF1C1C1C))
        .padding(horizontal = 20.dp, vertical = 14.dp),
    Arrangement.spacedBy(16.dp), Alignment.CenterVertically,
) {
    // Small dot in the program colour that marks the message.
    Box(Modifier.size(8.dp).clip(Shapes.pill).background(C.pgm))
    Text(text, style = T.body, textAlign = TextAlign.Start)
}

/** Pill-shaped toggle; the knob sits at the end when on. */
@Composable
fun Switch(on: Boolean, label: String, enabled: Boolean = true, onToggle: () -> Unit) = Box(
    Modifier.size(width = 40.dp, height = 24.dp).clip(Shapes.pill)
        .background(if (on) C.pvw else C.control)
        .onPress(enabled, label, Role.Switch, action = onToggle),
) {
    // The 18dp knob plus 3dp padding on each side fills the 24dp height exactly; CenterEnd follows
    // the layout direction, so in right-to-left layouts "on" sits at the left.
    Box(
        Modifier.padding(3.dp).align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
            .size(18.dp).clip(Shapes.pill).background(Color.White),
    )
}

/** Forces a left-to-right layout direction for its content. */
@Composable
fun PhysicalLtr(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)
