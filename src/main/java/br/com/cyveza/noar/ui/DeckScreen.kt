/*
 * Draws the deck screen: a toolbar and a grid of 4 rows by 6 columns built from live.config.deck,
 * plus an inspector for the selected slot. DeckScreen holds two saveable flags, editing and
 * selectedSlot. In normal mode a tap sends the slot index to vm.deckPress; in edit mode a tap only
 * selects the slot. The inspector's save and remove callbacks rewrite the deck list through
 * vm.updateConfig and then clear the selection. DeckKey asks subText for the key's second line and
 * turns each DeckLogic.KeyState into a tint, ring and badge.
 */
package br.com.cyveza.noar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.ItemMode
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

import kotlin.NoWhenBranchMatchedException

// ===========================================================================
// DeckScreen
// ===========================================================================

@Composable
fun DeckScreen(ui: UiState, live: Live, vm: MainViewModel) {
    val dims = LocalDims.current
    val haptics = LocalHaptics.current
    // The deck is a list of nullable buttons where null marks an empty slot; it may hold fewer
    // than 24 entries, which is why every read goes through getOrNull.
    val deck = live.config.deck
    // The Deck is a LEFT-TO-RIGHT panel (it lays out switcher-style, so the slot grid does
    // NOT mirror in RTL). But the *inspector* sits in the corner that is the natural
    // reading-order end of the axis: RIGHT in LTR, LEFT in RTL. The grid stays put.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // rememberSaveable keeps edit mode and the selection across configuration changes; a null
    // selectedSlot means no inspector is shown.
    var editing by rememberSaveable { mutableStateOf(false) }
    // selectedSlot is set only by the edit-mode press handlers, so the inspector can open only
    // while editing.
    var selectedSlot by rememberSaveable { mutableStateOf<Int?>(null) }
    // Back first clears the selection and only then leaves edit mode.
    BackHandler(editing) {
        if (selectedSlot != null) selectedSlot = null else editing = false
    }

    // A Box rather than a Column lets the inspector be aligned to TopEnd on top of the grid
    // column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().padding(
                // Room for the open inspector — but 0 on a compact window, where the
                // inspector overlays the grid instead.
                end = if (selectedSlot != null && !dims.compact) 436.dp else 0.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(dims.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Toolbar
            Row(
                Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.tab_deck), style = T.title)
                // filled counts non-null entries only, e.g. 5 buttons gives the plural form for 5
                // with arguments 5 and 24.
                val filled = deck.count { it != null }
                Text(
                    if (editing) stringResource(R.string.deck_editing)
                    else pluralStringResource(R.plurals.deck_count, filled, filled, 24),
                    style = T.small.copy(color = if (editing) C.warning else C.faint),
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                )
                // Toggling edit mode also clears the selection, so pressing Done closes any open
                // inspector.
                Pill(
                    text = stringResource(if (editing) R.string.deck_done else R.string.deck_edit),
                    primary = editing,
                ) { haptics.click(); editing = !editing; selectedSlot = null }
            }

            // The grid — 6 columns × 4 rows, keys redistribute on a resize
            repeat(4) { row ->
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dims.gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A Row places its first child at the start edge, which is the right side in
                    // RTL; iterating 5 down to 0 there undoes that mirroring, so column 0 stays on
                    // the left in both directions.
                    val columnOrder = if (rtl) (5 downTo 0) else (0..5)
                    columnOrder.forEach { col ->
                        val slot = row * 6 + col
                        // Past the end of the deck this yields null, so a short list still fills
                        // the grid with empty slots.
                        val button = deck.getOrNull(slot)
                        // Each key takes an equal share of the row (weight(1f) on each Row child).
                        val mod = Modifier.weight(1f).fillMaxHeight().let {
                            // The white 3 dp border marks the selection only while editing, so a
                            // leftover selection never shows in normal mode.
                            if (editing && selectedSlot == slot)
                                it.border(3.dp, Color.White, Shapes.card) else it
                        }
                        when {
                            // Dashed slot in edit mode — has to be checked BEFORE the
                            // plain empty-slot branch or it never shows up.
                            editing && button == null -> {
                                // An empty slot in edit mode is pressable so a new button can be
                                // added there through the inspector.
                                PressBox(
                                    mod.dashedBorder(C.control, 20.dp),
                                    shape = Shapes.card,
                                    color = Color.Transparent,
                                    onPress = { haptics.click(); selectedSlot = slot },
                                ) {}
                            }
                            // Slot fora do edit-mode sem botão
                            button == null -> EmptyKey(slot, mod)
                            // In edit mode keys ignore ui.operable and only select the slot; no
                            // deck action is sent.
                            editing -> {
                                // Edit mode: always pressable, dashed border
                                val st = DeckLogic.state(button, live)
                                DeckKey(button, st, live, enabled = true,
                                    modifier = mod.dashedBorder(Color.White.copy(alpha = 0.35f), 20.dp),
                                    onPress = { haptics.click(); selectedSlot = slot })
                            }
                            else -> {
                                val st = DeckLogic.state(button, live)
                                // Outside edit mode a key is enabled only when ui.operable is
                                // true.
                                DeckKey(button, st, live, enabled = ui.operable,
                                    modifier = mod, onPress = {
                                        if (DeckLogic.state(button, live).let {
                                                // Missing, NoProgram and NoPreview get a reject
                                                // haptic instead of a click, but vm.deckPress is
                                                // still called for the slot either way.
                                                it is DeckLogic.KeyState.Missing || it == DeckLogic.KeyState.NoProgram || it == DeckLogic.KeyState.NoPreview
                                            }) haptics.reject() else haptics.click()
                                        vm.deckPress(slot)
                                    })
                            }
                        }
                    }
                }
            }
        }

        // Inspector — pinned to the top end corner (right in LTR, left in RTL).
        selectedSlot?.let { slot ->
            DeckEditor(
                index = slot,
                button = deck.getOrNull(slot),
                live = live,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(if (dims.compact) 400.dp else 420.dp)
                    .fillMaxHeight(),
                onSave = { b ->
                    vm.updateConfig { c ->
                        c.copy(deck = MutableList(maxOf(slot + 1, c.deck.size)) { c.deck.getOrNull(it) }.also { it[slot] = b })
                    }
                    selectedSlot = null
                },
                onRemove = {
                    vm.updateConfig { c ->
                        c.copy(deck = c.deck.toMutableList().also { it[slot] = null })
                    }
                    selectedSlot = null
                },
                onCancel = { selectedSlot = null },
            )
        }
    }
}

/**
 * Outside edit mode an empty slot is a dim dashed box with no press handler, carrying only a
 * spoken description.
 */
@Composable
private fun EmptyKey(i: Int, modifier: Modifier) {
    // The position is 1-based, e.g. slot 13 gives row 13 / 6 + 1 = 3 and column 13 % 6 + 1 = 2.
    val pos = stringResource(R.string.deck_pos, i / 6 + 1, i % 6 + 1)
    val desc = stringResource(R.string.deck_empty, pos)
    Box(
        modifier
            .dashedBorder(Color(0xFF262626), 20.dp)
            .semantics { contentDescription = desc },
    )
}

// ===========================================================================
// DeckKey
// ===========================================================================

@Composable
private fun subText(b: DeckButton, st: DeckLogic.KeyState, live: Live): String = when {
    // The unavailable states take priority over the action text; Missing also names the current
    // engine from live.engine.kind.
    st is DeckLogic.KeyState.Missing -> stringResource(R.string.deck_missing, engineName(live.engine.kind))
    st == DeckLogic.KeyState.NoProgram -> stringResource(R.string.deck_sl_studio)
    st == DeckLogic.KeyState.NoPreview -> stringResource(R.string.deck_no_pvw)
    else -> when (val a = b.action) {
        is DeckAction.SceneCut -> stringResource(
            if (a.target == Bus.PROGRAM) R.string.deck_scene_cut else R.string.deck_scene_pvw,
        )
        is DeckAction.Item -> stringResource(
            when (a.mode) {
                // The inner when lists all three ItemMode values with no else, so a new mode fails
                // to compile until a string is chosen for it.
                ItemMode.TOGGLE -> R.string.deck_item_toggle
                ItemMode.SHOW -> R.string.deck_item_show
                ItemMode.HIDE -> R.string.deck_item_hide
            },
        )
    }
}

// The key background and badge follow the key state.

@Composable
fun DeckKey(
    b: DeckButton, st: DeckLogic.KeyState, live: Live,
    enabled: Boolean, modifier: Modifier, onPress: () -> Unit,
) {
    val dims = LocalDims.current
    // The key's colour value is turned into a hue that tints the background below.
    val hue = C.hue(b.color)
    val isMissing = st is DeckLogic.KeyState.Missing
    // Unavailable keys get a flat dark fill with no hue. Visible uses 48% of the hue over the
    // surface and every other state uses 22%, so a visible item stands out from an idle key of the
    // same colour.
    val bg = when {
        isMissing -> C.surface
        st == DeckLogic.KeyState.NoProgram || st == DeckLogic.KeyState.NoPreview -> Color(0xFF0D0D0D)
        // visible: a stronger tint of the key hue
        st == DeckLogic.KeyState.Visible -> hue.copy(alpha = 0.48f).compositeOver(C.surface)
        else -> hue.copy(alpha = 0.22f).compositeOver(C.surface)
    }
    // A blank label, including whitespace only, falls back to DeckLogic.defaultLabel so the key
    // never shows empty text.
    val label = b.label.ifBlank { DeckLogic.defaultLabel(b) }
    val sub = subText(b, st, live)
    // Badge top-right
    val badge: Badge? = when {
        // Program, Preview, Visible, Missing and the two unavailable states each get a pill badge;
        // Idle gets none, and any other state reaches the throwing else branch.
        st == DeckLogic.KeyState.Program ->
            Badge(stringResource(R.string.st_pgm), C.pgm, Color.White)
        st == DeckLogic.KeyState.Preview ->
            Badge(stringResource(R.string.st_pvw), C.pvw, C.pvwInk)
        st == DeckLogic.KeyState.Visible ->
            Badge(stringResource(R.string.st_on), Color.White, Color.Black)
        isMissing ->
            Badge(stringResource(R.string.st_missing), C.warningBg, C.warning)
        st == DeckLogic.KeyState.NoProgram || st == DeckLogic.KeyState.NoPreview ->
            Badge(stringResource(R.string.st_unavail), C.raised, C.muted)
        st == DeckLogic.KeyState.Idle -> null   // idle does not show a badge
        else -> throw NoWhenBranchMatchedException()
    }
    // The label and sub line are joined by a comma into the single string passed to PressBox,
    // after enabled.
    PressBox(
        modifier,
        enabled,
        "$label, $sub",
        Shapes.card,
        bg,
        onPress,
    ) {
        // The ring is the state's border: solid 4 dp in the bus colour for Program and Preview,
        // dashed in the warning colour for Missing, and dashed in the control colour when
        // unavailable.
        val ring = when (st) {
            DeckLogic.KeyState.Program -> Modifier.border(4.dp, C.pgm, Shapes.card)
            DeckLogic.KeyState.Preview -> Modifier.border(4.dp, C.pvw, Shapes.card)
            is DeckLogic.KeyState.Missing -> Modifier.dashedBorder(C.warning, 20.dp)
            DeckLogic.KeyState.NoProgram, DeckLogic.KeyState.NoPreview -> Modifier.dashedBorder(C.control, 20.dp)
            else -> Modifier
        }
        // The ring is applied before the padding, so it hugs the key edge while the badge and text
        // sit inside the inset.
        Box(
            Modifier
                .fillMaxSize()
                .then(ring)
                .padding(
                    horizontal = if (dims.compact) 14.dp else 16.dp,
                    vertical = if (dims.compact) 12.dp else 14.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // badge top-right + key-main bottom-left
            badge?.let { bd ->
                Text(
                    bd.text,
                    style = T.tiny.copy(color = bd.fg, fontWeight = T.bodyStrong.fontWeight),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clip(Shapes.pill)
                        .background(bd.bg)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
            // Label and sub line are anchored bottom-start, so they stay clear of the badge at
            // top-end.
            Column(
                Modifier.align(Alignment.BottomStart),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label is muted for the same three unavailable states that get the dark
                // background.
                val dim = isMissing || st == DeckLogic.KeyState.NoProgram || st == DeckLogic.KeyState.NoPreview
                Text(
                    label,
                    style = T.bodyStrong.copy(
                        color = if (dim) C.muted else C.text,
                        fontSize = if (dims.compact) 15.sp else 17.sp,
                        lineHeight = 20.sp,
                    ),
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // Only Missing keeps the sub line in the warning colour; it is capped at one line
                // with an ellipsis.
                Text(
                    sub,
                    style = T.tiny.copy(color = if (isMissing) C.warning else C.muted),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

/**
 * Holds a badge's text along with its pill background and text colours.
 */
private data class Badge(val text: String, val bg: Color, val fg: Color)
