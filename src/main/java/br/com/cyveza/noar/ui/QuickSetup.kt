/*
 * Shows a setup screen with three checklists: visible mesa scenes, visible mixer sources, and up
 * to 3 quick channels. Each list is built only from config entries whose refs resolve in the live
 * state. Picks are held as local sets of ref keys and only reach the config through
 * vm.updateConfig when Done is pressed. Skip just marks setup as done. Col lays out each list as
 * an equal-width card.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

/**
 * Returns a new set instead of changing the old one, so assigning it to a state var triggers
 * recomposition; for example toggling "b" in {a, b} gives {a}, and toggling "c" gives {a, b, c}.
 */
private fun toggle(set: Set<String>, k: String): Set<String> =
    if (k in set) set - k else set + k

/** First pick after setup: which mesa scenes and mixer sources stay visible, and which
 *  channels (at most 3) become quick channels. */
@Composable
fun QuickSetup(ui: UiState, live: Live, vm: MainViewModel) {
    val haptics = LocalHaptics.current
    val cfg = live.config
    // Entries whose ref no longer resolves in the live state are left out of the lists, and Done
    // leaves their stored visibility untouched.
    val scenes = cfg.mesa.filter { live.state.scene(it.ref) != null }
    val channels = cfg.mixer.filter { live.state.channel(it.ref) != null }
    // remember has no keys, so these starting sets are computed only on the first composition;
    // later changes to cfg or the live state do not reset what the user has ticked.
    var mesa by remember { mutableStateOf(scenes.filter { it.visible }.map { it.ref.key }.toSet()) }
    var mixer by remember { mutableStateOf(channels.filter { it.visible }.map { it.ref.key }.toSet()) }
    // The starting quick set comes from Reconciler.quickChannels, so these rows start checked.
    var quick by remember {
        mutableStateOf(
            Reconciler.quickChannels(cfg, live.state).map { it.ref.key }.toSet()
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 1200.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column {
                Text(stringResource(R.string.qs_title), style = T.title.copy(fontSize = 24.sp))
                Text(
                    stringResource(R.string.qs_lead, engineName(live.engine.kind), ui.active?.name ?: live.hostName),
                    style = T.body.copy(color = C.muted),
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Col(
                    stringResource(R.string.mesa_scenes),
                    stringResource(R.string.qs_count, mesa.size, scenes.size),
                ) {
                    scenes.forEach { ms ->
                        val scene = live.state.scene(ms.ref)
                        CheckRow(ms.ref.name, if (scene?.nested == true) stringResource(R.string.scene_nested) else null, ms.ref.key in mesa) {
                            haptics.click(); mesa = toggle(mesa, ms.ref.key)
                        }
                    }
                }
                Col(
                    stringResource(R.string.mixer_sources),
                    stringResource(R.string.qs_count, mixer.size, channels.size),
                ) {
                    channels.forEach { mc ->
                        val ch = live.state.channel(mc.ref)!!
                        CheckRow(mc.ref.name, kindLabel(ch.kind), mc.ref.key in mixer) {
                            haptics.click(); mixer = toggle(mixer, mc.ref.key)
                        }
                    }
                }
                Col(
                    stringResource(R.string.mesa_quick),
                    stringResource(R.string.qs_quick_count, quick.size, 3),
                ) {
                    channels.forEach { mc ->
                        val sel = mc.ref.key in quick
                        // Unchecked rows are disabled once 3 quick channels are picked.
                        val full = quick.size >= 3
                        val ch = live.state.channel(mc.ref)!!
                        // Selected rows stay enabled even when the list is full, so with 3 picked
                        // the user can still uncheck one and free a slot.
                        CheckRow(
                            mc.ref.name, kindLabel(ch.kind), sel, enabled = sel || !full,
                        ) { haptics.click(); quick = toggle(quick, mc.ref.key) }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Spacer(Modifier.weight(1f))
                // Skip gives no haptic feedback and throws away the local picks; only
                // quickSetupDone is written.
                Pill(stringResource(R.string.qs_skip), onClick = { vm.updateConfig { it.copy(quickSetupDone = true) } })
                Pill(stringResource(R.string.qs_done), primary = true, onClick = {
                    haptics.click()
                    vm.updateConfig { c ->
                        c.copy(
                            mesa = c.mesa.map { if (live.state.scene(it.ref) != null) it.copy(visible = it.ref.key in mesa) else it },
                            mixer = c.mixer.map { if (live.state.channel(it.ref) != null) it.copy(visible = it.ref.key in mixer) else it },
                            quick = channels.map { it.ref }.filter { it.key in quick },
                            quickSetupDone = true,
                        )
                    }
                })
            }
        }
    }
}

/**
 * Declared on RowScope so weight(1f) can split the row width equally among the three columns. Clip
 * runs before background so the fill follows the card's rounded corners, and padding then insets
 * the text inside it.
 */
@Composable
private fun RowScope.Col(
    title: String,
    sub: String,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier.weight(1f).clip(Shapes.card).background(C.surface).padding(20.dp),
    ) {
        Text(title, style = T.bodyStrong)
        Text(sub, style = T.small.copy(color = C.faint), modifier = Modifier.padding(top = 2.dp, bottom = 12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
