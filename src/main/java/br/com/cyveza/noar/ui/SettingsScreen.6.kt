package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Reconciler

/** Lets the user pick up to three audio channels for the quick strip. */
@Composable
private fun QuickPicker(live: Live, model: MainViewModel) {
    val haptics = LocalHaptics.current
    // Keys are collected into a set, so the count and the limit of three see each channel once.
    val inQuick = Reconciler.quickChannels(live.config, live.state).map { it.ref.key }.toSet()
    H3(stringResource(R.string.mesa_quick), stringResource(R.string.mesa_quick_desc, 3, inQuick.size))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        live.state.audio.forEach { ch ->
            val on = ch.ref.key in inQuick
            // A channel already in the strip is never marked full, so it can still be switched off
            // once three are chosen.
            val full = !on && inQuick.size >= 3
            SetRow(
                ch.ref.name,
                if (full) stringResource(R.string.quick_full) else kindLabel(ch.kind),
                dim = full,
            ) {
                BigSwitch(
                    on = on,
                    contentDescription = stringResource(R.string.quick_in, ch.ref.name),
                    enabled = !full,
                    onChange = {
                        haptics.click()
                        model.updateConfig { c ->
                            // drop quick refs whose channel no longer exists before toggling
                            val cur = c.quick.filter { live.state.channel(it) != null }
                            // `on` is taken from the last composition, not from `c`; switching off
                            // removes every ref that matches this channel, duplicates included.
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
private fun MixerSection(live: Live, state: UiState, model: MainViewModel, tabPad: Dp) {
    val engine = engineName(live.engine.kind)
    val haptics = LocalHaptics.current
    val quick = live.config.quick
    Head(stringResource(R.string.tab_mixer), where(state, live), tabPad)
    H3(stringResource(R.string.mixer_sources), stringResource(R.string.mixer_desc, engine))
    // Entries whose channel is missing from the live state are hidden here but stay in the config;
    // `reorder` gets the full `c.mixer` with only the visible keys.
    val mixer = live.config.mixer.filter { live.state.channel(it.ref) != null }
    ReorderList(
        order = mixer.map { it.ref.key },
        label = { key -> mixer.first { it.ref.key == key }.ref.name },
        onOrder = { keys -> model.updateConfig { c -> c.copy(mixer = reorder(c.mixer, keys)) } },
    ) { key, handle ->
        val ref = mixer.first { it.ref.key == key }.ref
        SetRow(ref.name, onColor = false, trailing = handle) {
            BigSwitch(
                on = quick.any { it.matches(ref) },
                contentDescription = stringResource(R.string.quick_in, ref.name),
                enabled = true,
                onChange = {
                    haptics.click()
                    model.updateConfig { c ->
                        val next = if (c.quick.any { it.matches(ref) }) c.quick.filterNot { it.matches(ref) } else c.quick + ref
                        c.copy(quick = next)
                    }
                },
            )
        }
    }
    Note(
        stringResource(
            if (live.caps.meters) R.string.mixer_note_meters else R.string.mixer_note_nometers
        )
    )
}
