/*
 * Builds the settings screen: a sidebar of section tabs and a scrolling pane that shows one
 * section at a time. SettingsScreen picks the section composable from the given SettingsSection
 * and hands each one UiState, MainViewModel and a shared flash value. Sections read UiState and
 * Live and write every change back through MainViewModel, using updateConfig, updatePrefs,
 * openSettings, renameHost, forgetHost and sendPasswordFromSettings. Saved events drive the flash
 * value, which each section passes to Head as the alpha of its saved label. The Mesa, Mixer and
 * Deck sections appear only while state.live is non-null, and confirm steps and drafts live in
 * local remembered state.
 */
package br.com.cyveza.noar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import kotlinx.coroutines.flow.filterIsInstance
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.cyveza.noar.data.PairedHost
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import br.com.cyveza.noar.protocol.Reconciler
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import br.com.cyveza.noar.protocol.EngineKind
import androidx.compose.ui.unit.Dp
import br.com.cyveza.noar.protocol.ListEntry
import br.com.cyveza.noar.protocol.EngineRef
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.app.LocaleManagerCompat

/**
 * Language tag and label resource for each selectable app language, in the order the language grid
 * shows them after the system entry. Matching in TabletSection compares only the part before '-',
 * so "zh-Hans" is matched through "zh".
 */
private val LANGS = listOf(
    "pt" to R.string.lang_pt,
    "en" to R.string.lang_en,
    "es" to R.string.lang_es,
    "fr" to R.string.lang_fr,
    "de" to R.string.lang_de,
    "it" to R.string.lang_it,
    "ru" to R.string.lang_ru,
    "ja" to R.string.lang_ja,
    "ko" to R.string.lang_ko,
    "zh-Hans" to R.string.lang_zh
)
/**
 * Languages that TabletSection reports as fully translated; any other effective language gets the
 * fallback note.
 */
private val UI_LANGS = setOf("pt", "en")

// Settings layout: a sidebar of section tabs with a back pill, and a scrolling pane that
// shows the selected section.
@Composable
fun SettingsScreen(state: UiState, model: MainViewModel, section: SettingsSection) {
    val d = LocalDims.current
    // One flash value shared by all sections — they never mount together
    val flash = remember { Animatable(0f) }
    // Keyed on Unit, so this collector starts once when the screen enters composition and runs
    // until it leaves. Switching sections does not restart it, so a pulse that is running carries
    // over to the newly shown section.
    LaunchedEffect(Unit) {
        // Only Saved events reach the animation; any other UiEvent on the same flow is skipped
        // here.
        model.events.filterIsInstance<UiEvent.Saved>().collect {
            // Each Saved event pulses flash from 0 to 1 in 120 ms, then back to 0 over 600 ms, about
            // 720 ms in all. Events arriving later are only read once the pulse has finished.
            flash.animateTo(1f, tween(120)); flash.animateTo(0f, tween(600))
        }
    }
    // The sidebar has a fixed width (200 dp when compact, else 240 dp) and the content pane takes
    // the remaining width through weight(1f).
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(d.gap)) {
        Column(
            Modifier.width(if (d.compact) 200.dp else 240.dp).fillMaxHeight().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                stringResource(R.string.set_title),
                style = T.title,
                modifier = Modifier.padding(start = 12.dp, bottom = 16.dp, top = 4.dp)
            )
            // The tab order here is the sidebar order; each pair is split into the section and its
            // label resource.
            listOf(
                SettingsSection.PCS to R.string.set_pcs,
                SettingsSection.MESA to R.string.tab_mesa,
                SettingsSection.MIXER to R.string.tab_mixer,
                SettingsSection.DECK to R.string.tab_deck,
                SettingsSection.TABLET to R.string.set_tablet
            ).forEach { (s, labelRes) ->
                val sel = s == section
                // The resolved label serves as both the visible text and the accessibility label
                // of the press target.
                val lbl = stringResource(labelRes)
                // Remembered per model and section, so the click lambda keeps the same identity
                // across recompositions and onPress gets the same action each time.
                val onNav = remember(model, s) { { model.openSettings(s) } }
                // Only the tab equal to the current section gets the raised background and the
                // light text colour.
                Box(
                    Modifier.fillMaxWidth().height(48.dp).clip(Shapes.pill)
                        .background(if (sel) C.raised else Color.Transparent)
                        .onPress(label = lbl, role = Role.Tab, action = onNav).padding(horizontal = 16.dp),
                    Alignment.CenterStart
                ) {
                    Text(
                        lbl,
                        style = T.body.copy(
                            color = if (sel) C.text else Color(0xFFBBBBBB),
                            fontWeight = T.label.fontWeight
                        )
                    )
                }
            }
            // The weighted spacer takes the free height, which pushes the back pill to the bottom
            // of the sidebar.
            Spacer(Modifier.weight(1f))
            val backLbl = stringResource(R.string.set_back)
            // Back passes null to openSettings, where the tabs pass their own section.
            val onBack = remember(model) { { model.openSettings(null) } }
            Pill(backLbl, onClick = onBack)
        }
        // verticalScroll comes before padding, so the padding scrolls along with the content and
        // is not fixed to the pane's edges.
        Column(
            Modifier.weight(1f).fillMaxHeight().clip(Shapes.card).background(C.surface)
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Caps the content at 720 dp wide, so text lines stay short on large screens while the
            // pane still fills the row.
            Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // flash.value is read during composition, so every frame of a saved pulse
                // recomposes this block. When state.live is null, the Mesa, Mixer and Deck
                // branches draw nothing and the pane stays empty.
                when (section) {
                    SettingsSection.PCS -> PcsSection(state, model, flash.value)
                    SettingsSection.MESA -> state.live?.let { live -> MesaSection(live, state, model, flash.value) }
                    SettingsSection.MIXER -> state.live?.let { live -> MixerSection(live, state, model, flash.value) }
                    SettingsSection.DECK -> state.live?.let { live -> DeckSection(live, state, model, flash.value) }
                    SettingsSection.TABLET -> TabletSection(state, model, flash.value)
                }
            }
        }
    }
}

// PCS section of the settings screen: the section's header, the list of
// paired hosts with their edit and connected markers, the pairing pill and
// the USB note.

@Composable
private fun PcsSection(state: UiState, model: MainViewModel, saved: Float) {
    // The app name is inserted into the section description and is not used anywhere else here.
    val appName = stringResource(R.string.app_name)
    // Holds the hostId of the host being edited; null shows the host list.
    var editing by remember { mutableStateOf<String?>(null) }
    // Looked up again on every recomposition. If the edited host leaves state.hosts, this becomes
    // null and the list comes back even though editing still holds the old id.
    val editHost = state.hosts.firstOrNull { it.hostId == editing }
    if (editHost != null) {
        // The editor replaces the whole section, and its back callback clears editing. The early
        // return skips the list while editing.
        PcEdit(editHost, state, model, saved, { editing = null })
        return
    }
    Head(stringResource(R.string.set_pcs), stringResource(R.string.pcs_desc, appName), saved)
    Column(
        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (host in state.hosts) {
            SetRow(
                host.name,
                engineName(host.engine) + " · " + host.address
            ) {
                // The connected badge appears only on the host whose id equals state.activeHostId.
                if (host.hostId == state.activeHostId) {
                    Text(
                        stringResource(R.string.menu_connected),
                        style = T.tiny.copy(color = C.pvw, fontWeight = T.bodyStrong.fontWeight),
                        modifier = Modifier
                            .clip(Shapes.pill)
                            .background(Color(0xFF14301D))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
                // Setting editing to this host's id switches the section to PcEdit on the next
                // recomposition.
                Pill(stringResource(R.string.pcs_edit), onClick = { editing = host.hostId })
            }
        }
    }
    // Pairs a new PC from within Settings.
    Row(verticalAlignment = Alignment.Top) {
        // Pairing first passes null to openSettings and then turns pairing mode on, in that order.
        Pill(
            stringResource(R.string.pcs_pair),
            onClick = {
                model.openSettings(null)
                model.setPairing(true)
            }
        )
    }
    Note(stringResource(R.string.pcs_usb_note))
}

@Composable
private fun DeckSection(live: Live, state: UiState, model: MainViewModel, saved: Float) {
    val haptics = LocalHaptics.current
    val nomeMesa = engineName(live.engine.kind)
    // Prefers the active paired host's name and falls back to the name that Live reports.
    val nomeAtivo = state.active?.name ?: live.hostName
    // Clearing the deck takes two clicks: the first arms, the second confirms.
    var confirmClear by remember { mutableStateOf(false) }
    // Number of filled deck slots, e.g. a deck of [a, null, b] gives 2. It drives the plurals and
    // whether clearing is allowed.
    val count = live.config.deck.count { it != null }
    // Resources are taken here because the fill toast is formatted inside a click lambda, where
    // composable string lookups such as pluralStringResource cannot be called.
    val resources = LocalContext.current.resources
    Head(
        stringResource(R.string.tab_deck),
        stringResource(R.string.deck_set_desc, nomeMesa, nomeAtivo),
        saved
    )
    Column(
        Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SetRow(stringResource(R.string.deck_fill), stringResource(R.string.deck_fill_desc)) {
            // Fill computes a new config, stores it, and toasts how many slots it filled. Example:
            // count 2 before and 5 non-null slots after gives added 3 and the plural text; added 0
            // or less gives deck_filled_none.
            Pill(stringResource(R.string.deck_fill_btn), onClick = {
                haptics.click()
                val filled = Reconciler.fillDeckWithScenes(live.config, live.state)
                val added = filled.deck.count { it != null } - count
                model.updateConfig { filled }
                val text = if (added > 0) {
                    // added is passed both as the plural quantity and as the format argument, and
                    // the result is wrapped as ready-made text.
                    UiText.Raw(resources.getQuantityString(R.plurals.deck_filled, added, added))
                } else {
                    // This branch runs when filling added no slot, for example when every slot was
                    // already set.
                    UiText.res(R.string.deck_filled_none)
                }
                model.toastText(text)
            })
        }
        // While armed, the confirm row takes the place of the normal clear row and is drawn in
        // danger style.
        if (confirmClear) {
            SetRow(
                pluralStringResource(R.plurals.deck_clear_q, count, count, nomeMesa, nomeAtivo),
                stringResource(R.string.deck_clear_undo),
                danger = true
            ) {
                // Cancel only disarms the confirm step; the config is left as it is.
                Pill(stringResource(R.string.cancel), onClick = { confirmClear = false })
                // Confirming sets every slot to null, so the deck keeps its length, e.g. [a, null,
                // b] becomes [null, null, null]. It also disarms the confirm step.
                Pill(
                    pluralStringResource(R.plurals.deck_clear_yes, count, count),
                    color = C.pgm,
                    onClick = {
                        haptics.confirm()
                        confirmClear = false
                        model.updateConfig { c -> c.copy(deck = c.deck.map { null }) }
                    }
                )
            }
        } else {
            // With count 0 the clear pill is disabled, so the confirm step cannot be armed on an
            // empty deck.
            SetRow(
                stringResource(R.string.deck_clear),
                pluralStringResource(R.plurals.deck_clear_desc, count, count)
            ) {
                Pill(
                    stringResource(R.string.deck_clear_btn),
                    enabled = count > 0,
                    color = Color.Transparent,
                    textColor = C.negativeInk,
                    onClick = { confirmClear = true }
                )
            }
        }
    }
}

// Callbacks that store an edited text field value in its backing state.

private fun pcsSectionLambda2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun pcEditLambda2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPcEditPassword(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Section header with the title and an optional subtitle in a weighted column. The saved label
 * sits at the end with alpha equal to saved: hidden at 0 and fully shown at the pulse peak of 1.
 */
@Composable
private fun Head(title: String, sub: String?, saved: Float) = Row(
    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(16.dp),
    verticalAlignment = Alignment.Top
) {
    Column(Modifier.weight(1f)) {
        Text(title, style = T.title)
        // A null subtitle leaves only the title.
        if (sub != null) Text(sub, Modifier.padding(top = 4.dp), style = T.body.copy(color = C.muted))
    }
    // The label is always laid out and only its alpha changes, so the header does not shift when a
    // pulse starts or ends.
    Text(stringResource(R.string.set_saved), Modifier.alpha(saved), style = T.small.copy(color = C.pvw))
}

/**
 * Sub-heading with 28 dp above it. Without a description, a 12 dp spacer gives the same gap below
 * as the description's bottom padding.
 */
@Composable
private fun H3(text: String, desc: String? = null) {
    Text(text, Modifier.padding(top = 28.dp), style = T.bodyStrong)
    if (desc != null) Text(desc, Modifier.padding(top = 4.dp, bottom = 12.dp),
        style = T.small.copy(color = C.muted))
    else Spacer(Modifier.height(12.dp))
}

/**
 * Small faint footnote text with 16 dp of space above it.
 */
@Composable
private fun Note(text: String) =
    Text(text, Modifier.padding(top = 16.dp), style = T.small.copy(color = C.faint))

// Label naming the engine and the host: the paired host's name if one is active, else the live host name.
@Composable
private fun where(ui: UiState, live: Live): String = stringResource(
    R.string.set_where,
    engineName(live.engine.kind),
    ui.active?.name ?: live.hostName
)

// Single-line text field drawn in a bordered box, with optional password
// masking and a placeholder shown while the value is empty.
@Composable
fun TextInput(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    placeholder: String? = null,
) {
    // The field is controlled: it shows value, and typing only appears if the caller writes the
    // new text back through onChange.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = T.body,
        cursorBrush = SolidColor(C.text),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier
            .height(48.dp)
            .clip(Shapes.field)
            .background(C.ground)
            .border(1.dp, C.control, Shapes.field)
            .padding(horizontal = 14.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field's own text, and only while value is
                // empty and a placeholder was given.
                if (value.isEmpty() && placeholder != null) {
                    Text(placeholder, maxLines = 1, style = T.body.copy(color = C.faint))
                }
                // The inner text field must be drawn in the decoration box, or the field shows no
                // text or cursor.
                inner()
            }
        },
    )
}

@Composable
private fun PcEdit(
    host: PairedHost,
    state: UiState,
    vm: MainViewModel,
    saved: Float,
    onBack: () -> Unit,
) {
    val app = stringResource(R.string.app_name)
    // The draft name is keyed on hostId, so opening another host resets it to that host's stored
    // name.
    var name by remember(host.hostId) { mutableStateOf(host.name) }
    // The password draft, the show toggle and the forget confirmation are not keyed on the host
    // and start empty or false.
    var pw by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    var confirmForget by remember { mutableStateOf(false) }
    // The header shows the stored name and address, not the draft, until the draft is saved.
    Head(host.name, "${engineName(host.engine)} · ${host.address}", saved)
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.pc_name),
            style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight),
        )
        // Input is cut to 40 characters, e.g. pasting 50 characters keeps the first 40.
        TextInput(name, { name = it.take(40) }, Modifier.fillMaxWidth())
    }
    // Password field only for non-Streamlabs hosts, and only for the active host.
    if (host.engine != EngineKind.STREAMLABS && host.hostId == state.activeHostId) {
        // The password block is shown only when the host is not Streamlabs and is the active host.
        Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.pc_pw),
                style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fourth argument is password, so the field is masked until show is on.
                TextInput(pw, { pw = it }, Modifier.weight(1f), !show)
                Pill(stringResource(if (show) R.string.pc_hide else R.string.pc_show)) { show = !show }
                // Send is enabled only when the draft is non-empty and state.connected is true;
                // the draft is kept after sending.
                Pill(stringResource(R.string.pc_pw_send), enabled = pw.isNotEmpty() && state.connected) {
                    vm.sendPasswordFromSettings(pw)
                }
            }
            Text(stringResource(R.string.pc_pw_desc, app), style = T.small.copy(color = C.muted))
        }
    }
    // Info card about the engine type; the text depends only on whether the engine is Streamlabs.
    Column(
        Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .clip(Shapes.btn)
            .background(Color(0xFF0B0B0B))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.pc_engine_title), style = T.bodyStrong)
        Text(
            stringResource(if (host.engine == EngineKind.STREAMLABS) R.string.pc_engine_sl else R.string.pc_engine_obs),
            style = T.small.copy(color = C.muted),
        )
        Text(stringResource(R.string.pc_engine_who, app), style = T.small.copy(color = C.muted))
    }
    Row(
        Modifier
            .padding(top = 24.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While the forget step is armed, the row shows the question, a cancel pill and a confirm
        // pill in place of the normal actions.
        if (confirmForget) {
            Text(
                stringResource(R.string.pc_forget_q, host.name),
                style = T.small.copy(color = C.negativeInk),
                modifier = Modifier.weight(1f),
            )
            Pill(stringResource(R.string.cancel)) { confirmForget = false }
            // Confirming first leaves the editor through onBack and then asks the view model to
            // forget the host by id.
            Pill(stringResource(R.string.pc_forget_yes), color = C.pgm) {
                onBack()
                vm.forgetHost(host.hostId)
            }
        } else {
            Pill(stringResource(R.string.pc_forget), color = Color.Transparent, textColor = C.negativeInk) {
                confirmForget = true
            }
            Spacer(Modifier.weight(1f))
            // Cancel leaves without saving, so the draft name is discarded.
            Pill(stringResource(R.string.cancel)) { onBack() }
            Pill(stringResource(R.string.save), primary = true) {
                // The draft is trimmed before saving, and a blank name falls back to the address,
                // e.g. "   " saves host.address.
                vm.renameHost(host.hostId, name.trim().ifEmpty { host.address })
                onBack()
            }
        }
    }
}

private fun pcEditName(state: MutableState<String>): String = (state.value)

private fun pcEditPassword(state: MutableState<String>): String = (state.value)

private fun pcEditFirstToggle(state: MutableState<Boolean>): Boolean = (state.value)

private fun setPcEditFirstToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pcEditSecondToggle(state: MutableState<Boolean>): Boolean = (state.value)

private fun setPcEditSecondToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pcEditSendPassword(model: MainViewModel, draft: MutableState<String>) {
                        model.sendPasswordFromSettings(pcEditPassword(draft))
                        setPcEditPassword(draft, "")
                    }

private fun pcEditForget(onClose: () -> Unit, model: MainViewModel, host: PairedHost) {
                    onClose()
                    model.forgetHost(host.hostId)
                }

private fun pcEditRename(
    model: MainViewModel,
    host: PairedHost,
    onClose: () -> Unit,
    draft: MutableState<String>,
) {
                    model.renameHost(host.hostId, pcEditName(draft))
                    onClose()
                }

/** Reorders [list] to follow [keys], matching entries by their ref's key. Entries whose key
 *  is not in [keys] keep their order and go last. */
private fun reorder(list: List<ListEntry>, keys: List<String>): List<ListEntry> {
    // Reorders by key: entries named in keys come first, in that order, and the rest keep their
    // relative order. Example: list [a, b, c, d] with keys [c, a, x] gives ordered [c, a]; x has
    // no entry and is dropped, and b and d follow, giving [c, a, b, d].
    val byKey = list.associateBy { it.ref.key }
    val ordered = keys.mapNotNull { byKey[it] }
    val known = keys.toSet()
    return ordered + list.filter { it.ref.key !in known }
}

/** Вкладка «Меса»: порядок и видимость сцен, частота превью и быстрый выбор. */
@Composable
private fun MesaSection(
    live: Live,
    state: UiState,
    model: MainViewModel,
    saved: Float,
) {
    // The engine name goes into the scene-list description.
    val engine = engineName(live.engine.kind)
    val haptics = LocalHaptics.current
    // видимость сцены — переключатель в её строке
    Head(stringResource(R.string.tab_mesa), where(state, live), saved)
    // Engines that report studioModeToggle get a different scene-list description.
    H3(
        stringResource(R.string.mesa_scenes),
        stringResource(
            if (live.caps.studioModeToggle) R.string.mesa_scenes_desc_studio else R.string.mesa_scenes_desc,
            engine,
        ),
    )
    // сцены, которых нет в текущем состоянии движка, не показываем
    val live_scenes = live.config.mesa.filter { live.state.scene(it.ref) != null }
    // Only scenes present in the engine state are given to ReorderList, so hidden config entries
    // cannot be dragged.
    val keys = live_scenes.map { it.ref.key }
    // The label lookup uses first, so it expects the key to be one of live_scenes.
    val nameOf = remember(live_scenes) { { k: String -> live_scenes.first { it.ref.key == k }.ref.name } }
    // новый порядок сохраняется в конфиг
    val commit = remember(model) {
        { order: List<String> ->
            model.updateConfig { c -> c.copy(mesa = reorder(c.mesa, order)) }
        }
    }
    // The commit applies reorder to the full c.mesa, so config scenes missing from the engine
    // state stay in the list and are moved behind the reordered ones.
    ReorderList(keys, nameOf, commit) { k, handle ->
        val sc = live_scenes.first { it.ref.key == k }
        // вложенная сцена получает подпись под именем
        val nested = live.state.scene(sc.ref)?.nested == true
        // Scenes turned off are dimmed, and the drag handle from ReorderList leads the row.
        SetRow(
            title = sc.ref.name,
            sub = if (nested) stringResource(R.string.scene_nested) else null,
            dim = !sc.visible,
            lead = handle,
        ) {
            // The toggle flips visible on the matching key inside the current config passed to
            // updateConfig, not on the captured sc.
            BigSwitch(
                on = sc.visible,
                label = stringResource(R.string.show_in_mesa, sc.ref.name),
                onToggle = {
                    haptics.click()
                    model.updateConfig { c ->
                        c.copy(mesa = c.mesa.map { s ->
                            if (s.ref.key == k) s.copy(visible = !s.visible) else s
                        })
                    }
                },
            )
        }
    }
    // превью сцен — только если движок их умеет
    if (live.caps.thumbnails) {
        // The thumbnail rate picker is shown only when the engine reports thumbnails.
        H3(stringResource(R.string.mesa_thumbs))
        val fps = live.config.captureFps
        // The offered rates are 1, 2 and 5, and the stored captureFps is the selected option.
        Segmented(
            listOf(1, 2, 5).map { it to stringResource(R.string.fps_n, it) },
            fps,
            onSelect = { haptics.click(); model.updateConfig { c -> c.copy(captureFps = it) } },
        )
        // 1 and 5 get their own description; any other value, 2 included, uses the fps_2 text.
        Text(
            stringResource(
                when (fps) { 1 -> R.string.fps_1; 5 -> R.string.fps_5; else -> R.string.fps_2 }
            ),
            modifier = Modifier.padding(top = 8.dp),
            style = T.small.copy(color = C.muted),
        )
    }
    // The quick picker is shown whether or not the engine has thumbnails.
    QuickPicker(live, model)
}

/** Lets the user pick up to three audio channels for the quick strip. */
@Composable
private fun QuickPicker(live: Live, model: MainViewModel) {
    val haptics = LocalHaptics.current
    // Keys of the channels that Reconciler reports as quick for the current config and state; the
    // count of this set is compared with the limit of 3.
    val inQuick = Reconciler.quickChannels(live.config, live.state).map { it.ref.key }.toSet()
    // Both the limit 3 and the current count are formatted into the description.
    H3(stringResource(R.string.mesa_quick), stringResource(R.string.mesa_quick_desc, 3, inQuick.size))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One row for each audio channel the engine reports, in the engine's order.
        live.state.audio.forEach { ch ->
            val on = ch.ref.key in inQuick
            // Example: with 3 channels already chosen, every unchosen row is disabled, dimmed and
            // labelled full, while chosen rows stay enabled so one can be removed.
            val full = !on && inQuick.size >= 3
            SetRow(
                ch.ref.name,
                if (full) stringResource(R.string.quick_full) else kindLabel(ch.kind),
                dim = full,
            ) {
                BigSwitch(
                    on = on,
                    label = stringResource(R.string.quick_in, ch.ref.name),
                    enabled = !full,
                    onToggle = {
                        haptics.click()
                        model.updateConfig { c ->
                            // drop quick refs whose channel no longer exists before toggling
                            val cur = c.quick.filter { live.state.channel(it) != null }
                            // on is the value captured at composition: a chosen channel is removed
                            // by matching ref, and an unchosen one is appended to the end.
                            val next = if (on) cur.filterNot { it.matches(ch.ref) } else cur + ch.ref
                            c.copy(quick = next)
                        }
                    },
                )
            }
        }
    }
}

// ── mixer ─────────────────────────────────────────────────────────────────────

/** Mixer ordering: which sources are listed, and in what order. */
@Composable
private fun MixerSection(live: Live, state: UiState, model: MainViewModel, saved: Float) {
    val engine = engineName(live.engine.kind)
    val haptics = LocalHaptics.current
    // The quick tag on mixer rows is decided from the quick refs stored in the config, not from
    // the Reconciler list.
    val quick = live.config.quick
    Head(stringResource(R.string.tab_mixer), where(state, live), saved)
    H3(stringResource(R.string.mixer_sources), stringResource(R.string.mixer_desc, engine))
    // Only config entries whose channel exists in the engine state are listed.
    val mixer = live.config.mixer.filter { live.state.channel(it.ref) != null }
    // As in the scene list, the commit reorders the full c.mixer, so entries not listed keep their
    // place behind the reordered ones.
    ReorderList(
        keys = mixer.map { it.ref.key },
        label = { key -> mixer.first { it.ref.key == key }.ref.name },
        onCommit = { keys -> model.updateConfig { c -> c.copy(mixer = reorder(c.mixer, keys)) } },
    ) { key, handle ->
        mixerSectionRow(mixer, live, quick, haptics, model, key, handle)
    }
    // The footnote depends on whether the engine reports meters.
    Note(
        stringResource(
            if (live.caps.meters) R.string.mixer_note_meters else R.string.mixer_note_nometers
        )
    )
}

// One mixer row: the entry's name and kind (tagged when it is also a quick entry), with a switch that
// toggles the entry's visibility in the mixer config.
@Composable
private fun mixerSectionRow(
    list: List<ListEntry>,
    live: Live,
    quickRefs: List<EngineRef>,
    haptics: Haptics,
    model: MainViewModel,
    k: String,
    handle: @Composable () -> Unit,
) {
    // The entry is found by key among the entries MixerSection passed in.
    val entry = list.first { it.ref.key == k }
    // The non-null assertion relies on MixerSection listing only entries whose channel exists in
    // the engine state.
    val ch = live.state.channel(entry.ref)!!
    val label = kindLabel(ch.kind)
    // When a quick ref matches the entry, the kind label is wrapped in the quick tag text.
    SetRow(
        entry.ref.name,
        if (quickRefs.any { it.matches(entry.ref) }) stringResource(R.string.mixer_quick_tag, label) else label,
        dim = !entry.visible,
        lead = handle,
        end = {
            BigSwitch(
                entry.visible,
                stringResource(R.string.show_in_mixer, entry.ref.name),
                onToggle = remember(haptics, model, k) { {
                    // The lambda is remembered per haptics, model and key, so BigSwitch gets the
                    // same callback across recompositions.
                    haptics.click()
                    // Flips visible for the matching key inside the current config, leaving the
                    // other entries unchanged.
                    model.updateConfig { c -> c.copy(mixer = c.mixer.map { if (it.ref.key == k) it.copy(visible = !it.visible) else it }) }
                } }
            )
        },
    )
}

@Composable
private fun TabletSection(ui: UiState, vm: MainViewModel, saved: Float) {
    val haptics = LocalHaptics.current
    val context = LocalContext.current
    // Takes the first tag of the app-level locale list, e.g. "pt-BR,en" gives "pt-BR". An empty
    // list, meaning the app follows the system, gives "system".
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        .substringBefore(',').ifEmpty { "system" }
    // Matches by the part of each code before '-': "pt-BR" starts with "pt" and gives "pt", and
    // "zh-Hans-CN" starts with "zh" and gives "zh-Hans". "system" matches no code and stays
    // "system".
    val activeCode = LANGS.firstOrNull { current.startsWith(it.first.substringBefore('-')) }
        ?.first ?: "system"
    // Read so the section recomposes when the configuration (and system locale) changes.
    LocalConfiguration.current
    // The device's own locales, read separately from the app-level override.
    val sysLocales = LocaleManagerCompat.getSystemLocales(context)
    // First system language that matches a bundled option; English otherwise.
    val sysCode = (0 until sysLocales.size()).mapNotNull { sysLocales[it]?.language }
        .firstOrNull { lang -> LANGS.any { it.first.startsWith(lang) } } ?: "en"
    // The fallback "en" is always in LANGS, so this lookup finds an entry; a system "zh" matches
    // "zh-Hans" by prefix.
    val sysName = stringResource(LANGS.first { it.first.startsWith(sysCode) }.second)

    // The tablet section header with its description.
    Head(stringResource(R.string.set_tablet), stringResource(R.string.tablet_desc), saved)
    H3(stringResource(R.string.tablet_lang))
    // The system entry goes first, then the ten LANGS entries, 11 options in all.
    val opts = listOf("system" to stringResource(R.string.lang_system, sysName)) +
        LANGS.map { it.first to stringResource(it.second) }
    // 4-column grid: 44dp min touch target, raised cell = active.
    Column(Modifier.clip(Shapes.btn).background(C.ground).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // 11 options in rows of 4 give rows of 4, 4 and 3; the last row gets one spacer.
        opts.chunked(4).forEach { row ->
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                row.forEach { (code, label) ->
                    val active = activeCode == code
                    // The row's IntrinsicSize.Min height and each cell's fillMaxHeight make every
                    // cell in a row as tall as the tallest label, with a minimum of 44 dp.
                    Box(
                        Modifier.weight(1f)
                            .heightIn(min = 44.dp).fillMaxHeight().clip(Shapes.field)
                            .background(if (active) C.raised else androidx.compose.ui.graphics.Color.Transparent)
                            .onPress(
                                label = label, role = Role.RadioButton,
                                action = remember(haptics, code) {
                                    {
                                        // Applies the choice through AppCompat: "system" sets an
                                        // empty locale list, which clears the app override, and
                                        // any other code sets that single tag.
                                        haptics.click()
                                        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                                            if (code == "system") androidx.core.os.LocaleListCompat.getEmptyLocaleList()
                                            else androidx.core.os.LocaleListCompat.forLanguageTags(code))
                                    }
                                }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Labels are centred and may wrap onto several lines inside the cell.
                        Text(label, modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp), style = T.small.copy(
                            color = if (active) C.text else C.muted,
                            fontWeight = T.label.fontWeight),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
                // Pad the last row's gaps so column widths stay stable.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Note whether the effective language has a full UI translation.
    val effLang = if (activeCode == "system") sysCode else activeCode.substringBefore('-')
    // Example: following a system language of "es" gives the fallback note; choosing "zh-Hans"
    // gives "zh", which also gets the fallback note; "pt" gets the full note.
    val full = effLang in UI_LANGS
    Text(
        stringResource(
            if (full) R.string.lang_note_full else R.string.lang_note_fallback,
            stringResource(R.string.app_name),
        ),
        modifier = Modifier.padding(top = 8.dp), style = T.small.copy(color = C.muted),
    )
    H3(stringResource(R.string.tablet_touch))
    // Touch preferences are read from UiState and written back through updatePrefs.
    val p = ui.prefs
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SetRow(stringResource(R.string.haptics), stringResource(R.string.haptics_desc)) {
            // The toggle flips haptics on the current prefs passed to updatePrefs, not on the
            // captured p.
            BigSwitch(p.haptics, stringResource(R.string.haptics), onToggle = remember(vm) {{ vm.updatePrefs {x -> x.copy(haptics = !x.haptics) } }})
        }
        SetRow(stringResource(R.string.ticks),
            stringResource(if (p.haptics) R.string.ticks_desc else R.string.ticks_off),
            dim = !p.haptics,
        ) {
            // Ticks show as on only while haptics is also on, and the switch is disabled when
            // haptics is off. Toggling flips only faderTicks, so the stored tick setting is kept
            // while haptics is off.
            BigSwitch(p.faderTicks && p.haptics, stringResource(R.string.ticks), p.haptics,
                remember(vm) {{ vm.updatePrefs {x -> x.copy(faderTicks = !x.faderTicks) } }})
        }
        SetRow(stringResource(R.string.screen_on), stringResource(R.string.screen_on_desc))
        SetRow(stringResource(R.string.orientation), stringResource(R.string.orientation_desc))
    }

}
