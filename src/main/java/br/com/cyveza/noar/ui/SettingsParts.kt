package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import kotlin.math.roundToInt

// Row content that draws nothing.
private val emptyRowContent: @Composable RowScope.() -> Unit = {}

@Composable
fun SetRow(
  title: String,
  sub: String? = null,
  modifier: Modifier = Modifier,
  dim: Boolean = false,
  danger: Boolean = false,
  lead: (@Composable () -> Unit)? = null,
  end: @Composable RowScope.() -> Unit = {},
) {
  Row(
    modifier = modifier.fillMaxWidth().heightIn(min = 64.dp)
      .clip(Shapes.btn).background(if (danger) C.negativeBg else C.raised)
      .padding(
        start = if (lead != null) 4.dp else 16.dp,
        end = 12.dp, top = 8.dp, bottom = 8.dp,
      ),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    lead?.invoke()
    Column(Modifier.weight(1f).alpha(if (dim) 0.55f else 1f)) {
      Text(title, style = T.body.copy(fontWeight = T.label.fontWeight))
      if (sub != null) Text(sub, style = T.small.copy(color = if (danger) C.negativeInk else C.faint))
    }
    end()
  }
}

@Composable
fun BigSwitch(on: Boolean, label: String, enabled: Boolean = true, onToggle: () -> Unit) {
  Box(
    modifier = Modifier.size(width = 52.dp, height = 32.dp)
      .alpha(if (enabled) 1f else 0.4f).clip(Shapes.pill)
      .background(if (on) C.pvw else C.control)
      .onPress(enabled, label, Role.Switch, onToggle),
  ) {
    // La perilla se alinea al extremo segun el estado.
    Box(Modifier.padding(3.dp).align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
      .size(26.dp).clip(Shapes.pill).background(Color.White))
  }
}

@Composable
fun <V> Segmented(
  options: List<Pair<V, String>>,
  value: V,
  modifier: Modifier = Modifier,
  fill: Boolean = true,
  onSelect: (V) -> Unit,
) {
  Row(
    modifier.clip(Shapes.btn).background(C.ground).padding(4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    for ((v, l) in options) {
      // Selection relies on equals, so V needs a meaningful equality.
      val on = v == value
      Box(
        modifier = (if (fill) Modifier.weight(1f) else Modifier)
          .heightIn(min = 40.dp).clip(RoundedCornerShape(10.dp))
          .background(if (on) C.raised else Color.Transparent)
          .semantics { selected = on }
          .onPress(label = l, role = Role.RadioButton) { onSelect(v) }
          .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(l, style = T.small.copy(fontWeight = T.label.fontWeight, color = if (on) C.text else C.muted),
          maxLines = 1)
      }
    }
  }
}

@Composable
private fun Handle(label: String, modifier: Modifier) {
  Box(
    modifier.size(48.dp).semantics { contentDescription = label },
    contentAlignment = Alignment.Center,
  ) {
    Canvas(Modifier.size(18.dp)) {
      val sw = 1.6.dp.toPx()
      // Three strokes at 5/16, 8/16 and 11/16 of the height, each from 3/16 to 13/16 of the width.
      // On an 18dp canvas they span about 3.4dp to 14.6dp.
      for (y in listOf(5f, 8f, 11f)) {
        drawLine(C.faint, Offset(size.width * 3f / 16f, size.height * y / 16f),
          Offset(size.width * 13f / 16f, size.height * y / 16f), sw, cap = StrokeCap.Round)
      }
    }
  }
}

// Lista reordenable con asa: long-press para arrancar.
// Via a11y: custom actions "subir/bajar".
@Composable
fun <K> ReorderList(
  keys: List<K>, label: (K) -> String, onCommit: (List<K>) -> Unit,
  row: @Composable (K, @Composable () -> Unit) -> Unit,
) {
  val haptics = LocalHaptics.current
  val density = LocalDensity.current
  // El borrador manda mientras se arrastra: no se pisa con `keys` hasta soltar.
  val draft = remember { mutableStateOf(keys) }
  val dragging = remember { mutableStateOf<K?>(null) }
  // Resync the draft from keys only while idle. Otherwise a recomposition mid-drag would reset the
  // order the user is building.
  if (dragging.value == null && draft.value != keys) draft.value = keys
  // The pointerInput block restarts only when k changes, so onDragEnd and onDragCancel read the
  // latest keys through this state instead of a stale capture.
  val keysState = rememberUpdatedState(keys)

  val dragY = remember { mutableFloatStateOf(0f) }
  // Only the first measured height is kept. The stride assumes every row has that same height.
  val rowHeight = remember { mutableIntStateOf(0) }
  // Same reason: gesture and accessibility lambdas must call the current onCommit, not the one
  // from their first composition.
  val commit = rememberUpdatedState(onCommit)
  val gap = 8.dp
  Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
    draft.value.forEachIndexed { i, k ->
      key(k) {
        val isDragging = k == dragging.value
        val up = stringResource(R.string.move_up); val down = stringResource(R.string.move_down)
        // Raise the dragged row so it is drawn over the neighbours it slides across.
        Box(
          Modifier.zIndex(if (isDragging) 1f else 0f)
            .onSizeChanged { if (rowHeight.intValue == 0) rowHeight.intValue = it.height }
            .graphicsLayer { if (isDragging) { translationY = dragY.floatValue; scaleX = 1.01f; scaleY = 1.01f } }
            .semantics {
              // The first row gets no "up" action and the last row no "down", so the index math
              // never leaves the list.
              customActions = listOfNotNull(
                if (i > 0) CustomAccessibilityAction(up) {
                  val current = commit.value
                  // Accessibility moves commit right away and leave the draft alone. It picks up
                  // the new order through the idle resync once keys change.
                  draft.value.toMutableList().let { it.add(i - 1, it.removeAt(i)); current(it) }; true
                } else null,
                if (i < draft.value.lastIndex) CustomAccessibilityAction(down) {
                  val current = commit.value
                  draft.value.toMutableList().let { it.add(i + 1, it.removeAt(i)); current(it) }; true
                } else null,
              )
            },
          contentAlignment = Alignment.TopStart,
        ) {
          row(k) {
            Handle(
              stringResource(R.string.drag_desc, label(k)),
              Modifier.pointerInput(k) {
                // Kept per gesture coroutine and reset in onDragStart, so every drag starts from
                // zero.
                var accumulatedDragPx = 0f
                detectDragGesturesAfterLongPress(
                  onDragStart = { dragging.value = k; dragY.floatValue = 0f; accumulatedDragPx = 0f; haptics.click() },
                  onDrag = { change, delta ->
                    change.consume(); accumulatedDragPx += delta.y
                    dragY.floatValue = accumulatedDragPx
                    // Paso entre filas: alto medido de la fila mas el espacio entre ellas.
                    val stride = rowHeight.intValue + with(density) { gap.toPx() }
                    if (stride <= 0f) return@detectDragGesturesAfterLongPress
                    val from = draft.value.indexOf(k).takeIf { it >= 0 } ?: return@detectDragGesturesAfterLongPress
                    val to = (from + (accumulatedDragPx / stride).roundToInt())
                      .coerceIn(0, draft.value.lastIndex)
                    if (to != from) {
                      // Only the draft is reordered during the drag. Callers see one commit, on
                      // drag end.
                      draft.value = draft.value.toMutableList().also {
                        it.add(to, it.removeAt(from))
                      }
                      // Rebase the offset on the new slot so the dragged row stays under the
                      // finger. With 64px rows and an 8px gap the stride is 72; dragging 100px
                      // moves the row one slot down (100/72 rounds to 1), and the offset becomes
                      // 28.
                      accumulatedDragPx -= (to - from) * stride
                      dragY.floatValue = accumulatedDragPx
                      haptics.tick()
                    }
                  },
                  onDragEnd = {
                    dragging.value = null; dragY.floatValue = 0f
                    if (draft.value != keysState.value) commit.value(draft.value)
                  },
                  onDragCancel = {
                    dragging.value = null; dragY.floatValue = 0f
                    draft.value = keysState.value
                  },
                )
              },
            )
          }
        }
      }
    }
  }
}

// Toda la fila es el blanco de tap y el cuadro solo dibuja el estado.
@Composable
fun CheckRow(title: String, sub: String?, checked: Boolean, enabled: Boolean = true, onToggle: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(Shapes.field)
      .alpha(if (enabled) 1f else 0.4f)
      .onPress(enabled, title, Role.Checkbox, onToggle)
      .semantics { selected = checked; role = Role.Checkbox }
      .padding(horizontal = 12.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.size(24.dp).clip(RoundedCornerShape(7.dp))
        .background(if (checked) C.text else Color.Transparent)
        .then(if (!checked) Modifier.border(2.dp, C.control, RoundedCornerShape(7.dp)) else Modifier),
      contentAlignment = Alignment.Center,
    ) {
      // The check mark is two strokes meeting at (0.40, 0.85) of the 14dp box.
      if (checked) Canvas(Modifier.size(14.dp)) {
        val sw = 2.5.dp.toPx()
        drawLine(Color.Black, Offset(size.width * .10f, size.height * .55f), Offset(size.width * .40f, size.height * .85f), sw, cap = StrokeCap.Round)
        drawLine(Color.Black, Offset(size.width * .40f, size.height * .85f), Offset(size.width * .92f, size.height * .15f), sw, cap = StrokeCap.Round)
      }
    }
    Column(Modifier.weight(1f)) {
      Text(title, style = T.body.copy(fontWeight = T.label.fontWeight))
      if (sub != null) Text(sub, style = T.tiny.copy(color = C.faint))
    }
  }
}
