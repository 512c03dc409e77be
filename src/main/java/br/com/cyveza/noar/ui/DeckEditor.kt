/*
 * Edits a local draft DeckButton held in remembered state, replacing it with a modified copy on
 * every change so the sheet recomposes. The draft drives a disabled DeckKey preview and a form
 * whose fields depend on whether the action is a SceneCut or an Item. Scene and source choices go
 * through Picker, which matches EngineRef values structurally and flags a selection that is absent
 * from the current options. Nothing is handed back until Save, which passes a copy with a trimmed
 * label to onSave. Remove appears only when an existing button is edited, and Cancel just calls
 * onCancel.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.DeckColor
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.ItemMode
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

/** The editor sheet: fill or edit one button. Live-previews in the same cell. */
@Composable
fun DeckEditor(
    index: Int,
    button: DeckButton?,
    live: Live,
    modifier: Modifier,
    onSave: (DeckButton) -> Unit,
    onRemove: () -> Unit,
    onCancel: () -> Unit,
) {
    // Haptics fire on swatch taps, Remove and Save, but not on Cancel or the segmented controls.
    val haptics = LocalHaptics.current
    // Read from live state on each recomposition, so the picker options follow the engine while
    // the draft stays as edited.
    val scenes = live.state.scenes
    // Scenes that have items an item action can bind to.
    val scenesWithItems = scenes.filter { it.items.isNotEmpty() }

    // Keyed on index and button, so opening another cell or receiving a different button value
    // resets the draft and drops unsaved edits. With no button, the draft defaults to a cut to the
    // first scene. With no scenes at all, the ref is built from an empty name, which the scene
    // Picker then shows as missing.
    val draft = remember(index, button) {
        mutableStateOf(
            button ?: DeckButton(
                action = DeckAction.SceneCut(scenes.firstOrNull()?.ref ?: EngineRef(name = "")),
            ),
        )
    }
    // d and action are snapshots used for rendering this composition, while the callbacks copy
    // from draft.value when they write.
    val d = draft.value
    val action = d.action

    // The Program/Preview choice is offered only when the engine reports either capability.
    val canTarget = live.caps.studioModeToggle || live.caps.previewBus
    // True selects the Scene option in the action Segmented below.
    val sceneCut = action is DeckAction.SceneCut

    Column(
        modifier
            .clip(Shapes.card)
            .background(C.sheet),
    ) {
        // Header
        Row(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The title depends only on whether an existing button was passed in, not on the
            // draft's contents.
            Text(stringResource(if (button == null) R.string.ed_new else R.string.ed_edit), style = T.big)
            // Passes a 1-based row and column, assuming six keys per row: index 8 gives row 2,
            // column 3.
            Text(
                stringResource(R.string.deck_pos, index / 6 + 1, index % 6 + 1),
                style = T.small.copy(color = C.faint),
            )
        }

        // Live preview key — the same DeckKey cell, reflecting the draft.
        DeckKey(
            b = d,
            st = DeckLogic.state(d, live),
            live = live,
            enabled = false,
            modifier = Modifier
                .padding(start = 20.dp, bottom = 16.dp)
                .size(width = 200.dp, height = 120.dp),
            onPress = {},
        )

        // Form — scrolls in place.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Input is cut to 24 characters as it is typed. When the label is empty, the
            // placeholder shows the label DeckLogic would derive for the draft.
            Field(stringResource(R.string.ed_label)) {
                TextInput(
                    value = d.label,
                    onChange = { draft.value = draft.value.copy(label = it.take(24)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = DeckLogic.defaultLabel(d),
                )
            }

            Field(stringResource(R.string.ed_color)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // One swatch per DeckColor entry. The exhaustive when means any new color
                    // needs its own hue string here.
                    DeckColor.entries.forEach { c ->
                        val sel = c == d.color
                        val hueName = stringResource(
                            when (c) {
                                DeckColor.GRAPHITE -> R.string.hue_graphite
                                DeckColor.BLUE -> R.string.hue_blue
                                DeckColor.CYAN -> R.string.hue_cyan
                                DeckColor.AMBER -> R.string.hue_amber
                                DeckColor.PINK -> R.string.hue_pink
                            },
                        )
                        // The ring is drawn before the padding and clip, so it sits outside the
                        // 5dp gap around the colored fill. The semantics mark it selected and
                        // expose it as a radio button named by its hue.
                        Box(
                            Modifier
                                .size(58.dp)
                                .then(
                                    // Selection: a bright single ring.
                                    if (sel) Modifier.border(2.dp, Color.White, Shapes.pill)
                                    else Modifier,
                                )
                                .padding(5.dp)
                                .clip(Shapes.pill)
                                .background(C.hue(c))
                                .semantics { selected = sel }
                                .onPress(label = hueName, role = Role.RadioButton) {
                                    // Only the color changes; the label and action are left as
                                    // they are.
                                    haptics.click(); draft.value = draft.value.copy(color = c)
                                },
                        )
                    }
                }
            }

            Field(stringResource(R.string.ed_action)) {
                // Both `first()` calls below rely on the `targetMissing` guard. Switching to Item
                // needs `scenesWithItems` to be non-empty, and switching to a scene cut needs `scenes` to
                // be non-empty. `scene.items.first()` cannot throw because `scenesWithItems` holds only
                // scenes with items.
                Segmented(
                    options = listOf(true to stringResource(R.string.ed_scene), false to stringResource(R.string.ed_item)),
                    value = sceneCut,
                    onSelect = { wantScene ->
                        // Don't switch to a kind that has nothing to bind.
                        val targetMissing = if (wantScene) scenes.isEmpty() else scenesWithItems.isEmpty()
                        if (wantScene != sceneCut && !targetMissing) {
                            // Switching kind replaces the whole action, so the scene target, item
                            // and mode chosen under the other kind are not carried over.
                            draft.value = draft.value.copy(
                                action = if (!wantScene) {
                                    // Prefer a nested scene, else the first one with items.
                                    val scene = scenesWithItems.firstOrNull { it.nested } ?: scenesWithItems.first()
                                    // Defaults to the first item of the chosen scene; the user can
                                    // then pick another item.
                                    DeckAction.Item(scene.ref, scene.items.first().source)
                                } else {
                                    // Always goes back to the first scene, not to the scene the
                                    // item action pointed at.
                                    DeckAction.SceneCut(scenes.first().ref)
                                },
                            )
                        }
                    },
                )
            }

            // Branches on the snapshot action, so only the fields of the current kind are
            // composed.
            when (action) {
                is DeckAction.SceneCut -> {
                    Field(stringResource(R.string.ed_scene_field)) {
                        // The options are every scene. Picking one keeps the action's target bus.
                        Picker(action.scene, scenes.map { it.ref }) { sel ->
                            draft.value = draft.value.copy(action = action.copy(scene = sel))
                        }
                    }
                    // When hidden, the action keeps whatever target it already had.
                    if (canTarget) {
                        Field(stringResource(R.string.ed_target)) {
                            Segmented(
                                options = listOf(Bus.PROGRAM to stringResource(R.string.ed_to_pgm), Bus.PREVIEW to stringResource(R.string.ed_to_pvw)),
                                value = action.target,
                                onSelect = { target -> draft.value = draft.value.copy(action = action.copy(target = target)) },
                            )
                        }
                    }
                }
                is DeckAction.Item -> {
                    Field(stringResource(R.string.ed_scene_field)) {
                        // The options are limited to scenes that have items, matching the guard
                        // used when switching to Item.
                        Picker(action.scene, scenesWithItems.map { it.ref }) { sel ->
                            // Retarget the scene, then reset the item to one that belongs to it —
                            // otherwise an untouched item keeps a SOURCE REF to the old scene.
                            val target = live.state.scene(sel)
                            // If the chosen scene cannot be found in live state, the previous
                            // source is kept.
                            draft.value = draft.value.copy(
                                action = action.copy(
                                    scene = sel,
                                    source = target?.items?.firstOrNull()?.source ?: action.source,
                                ),
                            )
                        }
                    }
                    Field(stringResource(R.string.ed_item_field)) {
                        // These are the sources of the currently bound scene. They are empty when
                        // that scene is absent from live state, in which case the Picker shows the
                        // source as missing.
                        val items = live.state.scene(action.scene)?.items?.map { it.source } ?: emptyList()
                        Picker(action.source, items) { sel ->
                            draft.value = draft.value.copy(action = action.copy(source = sel))
                        }
                    }
                    // The mode decides whether a tap flips the item's visibility or forces it
                    // shown or hidden.
                    Field(stringResource(R.string.ed_on_tap)) {
                        Segmented(
                            options = listOf(
                                ItemMode.TOGGLE to stringResource(R.string.ed_toggle),
                                ItemMode.SHOW to stringResource(R.string.ed_show),
                                ItemMode.HIDE to stringResource(R.string.ed_hide),
                            ),
                            value = action.mode,
                            onSelect = { mode -> draft.value = draft.value.copy(action = action.copy(mode = mode)) },
                        )
                    }
                }
            }

            // Static footnote at the end of the scrolling form, followed by a small spacer.
            Text(stringResource(R.string.ed_v1), style = T.tiny.copy(color = C.faint))
            Spacer(Modifier.height(4.dp))
        }

        // Footer — never scrolls with the form.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only an existing button can be removed; a new button offers Cancel and Save only.
            if (button != null) {
                Pill(stringResource(R.string.ed_remove), color = Color.Transparent, textColor = C.negativeInk, onClick = {
                    haptics.click(); onRemove()
                })
            }
            // The weighted spacer pushes Cancel and Save to the right edge.
            Spacer(Modifier.weight(1f))
            Pill(stringResource(R.string.cancel), onClick = onCancel)
            // Only the label is trimmed, for example " Cam 1 " is saved as "Cam 1". The rest of
            // the draft is saved unchanged.
            Pill(stringResource(R.string.save), primary = true, onClick = {
                haptics.click()
                onSave(draft.value.copy(label = draft.value.label.trim()))
            })
        }
    }
}

/**
 * Stacks a muted caption above its content with an 8dp gap, using the label style's font weight.
 */
@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight))
        content()
    }
}

/** Scene/source picker. Selects by structural [EngineRef]. */
@Composable
private fun Picker(
    selected: EngineRef,
    all: List<EngineRef>,
    onSelect: (EngineRef) -> Unit,
) {
    // The open flag is local to each picker. Width holds the anchor row's measured width in
    // pixels.
    val open = remember { mutableStateOf(false) }
    var width by remember { mutableIntStateOf(0) }
    // The selection may no longer be among the options.
    val missing = all.none { it.matches(selected) }
    // A missing selection shows its own name through the missing-option string. Otherwise the name
    // is taken from the matching option in the list.
    val selectedLabel = if (missing) stringResource(R.string.ed_missing_opt, selected.name)
        else all.first { it.matches(selected) }.name

    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .onSizeChanged { width = it.width }
                .clip(Shapes.field)
                .background(C.ground)
                .border(1.dp, if (missing) C.warning else C.control, Shapes.field)
                .onPress(label = selectedLabel) { open.value = true }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                selectedLabel,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = T.body.copy(color = if (missing) C.warning else C.text),
            )
            // Static dropdown arrow, which is not part of the row's press label.
            Text("▾", style = T.body.copy(color = C.muted))
        }

        // The menu's width is converted from the measured pixels to dp so it lines up with the
        // row.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            modifier = Modifier.width(with(LocalDensity.current) { width.toDp() }),
            containerColor = C.raised,
        ) {
            // Each item closes the menu before reporting. Choosing the current option still calls
            // onSelect, which for the item scene picker resets the source.
            all.forEach { ref ->
                DropdownMenuItem(
                    text = { Text(ref.name, style = T.body) },
                    onClick = { open.value = false; onSelect(ref) },
                )
            }
        }
    }
}
