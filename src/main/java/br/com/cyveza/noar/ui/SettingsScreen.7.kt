package br.com.cyveza.noar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.ListEntry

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
    // Throws if no entry has key k, so k must come from this same list.
    val entry = list.first { it.ref.key == k }
    // Throws if the live state has no channel for this entry.
    val ch = live.state.channel(entry.ref)!!
    val label = kindLabel(ch.kind)
    SetRow(
        entry.ref.name,
        if (quickRefs.any { it.matches(entry.ref) }) stringResource(R.string.mixer_quick_tag, label) else label,
        muted = !entry.visible,
        handle = handle,
        trailing = {
            BigSwitch(
                entry.visible,
                stringResource(R.string.show_in_mixer, entry.ref.name),
                onCheckedChange = remember(haptics, model, k) { {
                    haptics.click()
                    // Flips the stored flag instead of using the switch's value, so the callback
                    // can be remembered on k alone. Every entry with key k is toggled.
                    model.updateConfig { c -> c.copy(mixer = c.mixer.map { if (it.ref.key == k) it.copy(visible = !it.visible) else it }) }
                } }
            )
        },
    )
}
