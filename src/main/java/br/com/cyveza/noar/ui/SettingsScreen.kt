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
 * This is a subset of the codes in LANGS.
 */
private val UI_LANGS = setOf("pt", "en")

// Settings layout: a sidebar of section tabs with a back pill, and a scrolling pane that
// shows the selected section.
@Composable
fun SettingsScreen(state: UiState, model: MainViewModel, section: SettingsSection) {
    val d = LocalDims.current
    // One flash value shared by all sections — they never mount together
    val flash = remember { Animatable(0f) }
    // The Unit key starts this collector once, when the screen enters composition, and keeps it
    // running across section switches.
    LaunchedEffect(Unit) {
        model.events.filterIsInstance<UiEvent.SaveOk>().collect {
            // Each SaveOk pulses flash from 0 to 1 in 120 ms, then back to 0 over 600 ms, about
            // 720 ms in all. Events arriving later are only read once the pulse has finished.
            flash.animateTo(1f, tween(120)); flash.animateTo(0f, tween(600))
        }
    }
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
            listOf(
                SettingsSection.PCS to R.string.set_pcs,
                SettingsSection.MESA to R.string.tab_mesa,
                SettingsSection.MIXER to R.string.tab_mixer,
                SettingsSection.DECK to R.string.tab_deck,
                SettingsSection.TABLET to R.string.set_tablet
            ).forEach { (s, labelRes) ->
                val sel = s == section
                // Resolved once so the accessibility label and the visible text always match.
                val lbl = stringResource(labelRes)
                // Keyed on model and the section, so the click lambda keeps its identity across
                // recompositions.
                val onNav = remember(model, s) { { model.openSettings(s) } }
                Box(
                    Modifier.fillMaxWidth().height(48.dp).clip(Shapes.pill)
                        .background(if (sel) C.raised else Color.Transparent)
                        .onPress(label = lbl, role = Role.Tab, onClick = onNav).padding(horizontal = 16.dp),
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
            // Takes up the leftover height so the back pill sits at the bottom of the sidebar.
            Spacer(Modifier.weight(1f))
            val backLbl = stringResource(R.string.set_back)
            // The back pill passes null instead of a section. Remembering it per model keeps the
            // lambda stable.
            val onBack = remember(model) { { model.openSettings(null) } }
            Pill(backLbl, onClick = onBack)
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().clip(Shapes.card).background(C.surface)
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Caps the content at 720 dp so wide screens don't stretch it. The outer column keeps
            // the weight, scroll and padding.
            Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                when (section) {
                    SettingsSection.PCS -> PcsSection(state, model, flash.value)
                    // MESA, MIXER and DECK need live data, so while state.live is null the pane
                    // renders nothing for them.
                    SettingsSection.MESA -> state.live?.let { live -> MesaSection(live, state, model, flash.value) }
                    SettingsSection.MIXER -> state.live?.let { live -> MixerSection(live, state, model, flash.value) }
                    SettingsSection.DECK -> state.live?.let { live -> DeckSection(live, state, model, flash.value) }
                    SettingsSection.TABLET -> TabletSection(state, model, flash.value)
                }
            }
        }
    }
}
