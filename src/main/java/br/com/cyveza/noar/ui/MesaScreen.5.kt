package br.com.cyveza.noar.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Dims
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

@Composable
private fun BoxWithConstraintsScope.busRowContent(
    dims: Dims,
    list: List<Scene>,
    program: Boolean,
    live: Live,
    state: UiState,
    enabled: Boolean,
    haptics: Haptics,
    vm: MainViewModel,
) {
    val gap = 10.dp
    val scrollState = rememberScrollState()
    val minTile = if (dims.compact) 116.dp else 132.dp
    // Share the available width among the tiles, but never shrink a tile below its minimum (the row scrolls instead).
    val computed = (maxWidth - gap * (list.size - 1).coerceAtLeast(0)) / list.size.coerceAtLeast(1)
    // For example, 400dp wide with 3 tiles gives (400 - 2 × 10) / 3 ≈ 126.7dp. That width is kept
    // on compact screens (minimum 116dp) but raised to 132dp otherwise, so the row overflows and
    // scrolls. An empty list divides by 1, so there is no division by zero.
    val tileWidth = if (computed < minTile) minTile else computed
    Row(
        Modifier
            .fillMaxSize()
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // A preview key lights only when the device reports a preview bus. Program keys light from
        // the program state alone.
        list.forEach { s ->
            val lit = if (program) live.state.program?.matches(s.ref) == true
            else live.caps.previewBus && live.state.preview?.matches(s.ref) == true
            SceneKey(
                name = s.ref.name,
                lit = lit,
                pending = (if (program) state.pendingProgram else state.pendingPreview) == s.ref.key,
                program = program,
                enabled = enabled,
                modifier = Modifier.width(tileWidth).fillMaxHeight(),
            ) {
                haptics.click()
                // A press on the program bus cuts directly; a press on the preview bus only
                // selects the preview.
                if (program) vm.cut(s.ref) else vm.preview(s.ref)
            }
        }
    }
}

/** A single scene key: block-coloured in the bus colour when lit, outlined while a selection is pending. */
@Composable
private fun SceneKey(
    name: String,
    lit: Boolean,
    pending: Boolean,
    program: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    big: Boolean = false,
    onPress: () -> Unit,
) {
    // Order matters: disabled overrides lit, and lit overrides pending, so a lit key never shows
    // the pending fill.
    val bg = when {
        !enabled -> Color(0xFF0A0A0A)
        lit -> if (program) C.pgm else C.pvw
        pending -> C.raised
        else -> C.surface
    }
    val fg = when {
        !enabled -> C.dim
        // Only a lit preview key switches to the preview ink; a lit program key keeps the normal
        // text colour.
        lit && !program -> C.pvwInk
        else -> C.text
    }
    val base = if (big) T.big else T.bodyStrong
    PressBox(modifier, enabled, name, accent = bg, onPress = onPress) {
        Text(
            name,
            style = base.copy(color = fg, textAlign = TextAlign.Center, lineHeight = 18.sp),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 3,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        // A pending selection that is not lit yet gets a crisp outline in the bus colour.
        if (pending && !lit) {
            val s = if (program) C.pgm else C.pvw
            val m = Modifier.matchParentSize().border(2.dp, s, Shapes.btn)
            Box(m)
        }
    }
}
