package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.data.PairedHost
import br.com.cyveza.noar.protocol.ListEntry
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.T

private fun pcEditName(state: MutableState<String>): String = (state.value)

private fun pcEditPassword(state: MutableState<String>): String = (state.value)

private fun pcEditFirstToggle(state: MutableState<Boolean>): Boolean = (state.value)

private fun setPcEditFirstToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pcEditSecondToggle(state: MutableState<Boolean>): Boolean = (state.value)

private fun setPcEditSecondToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pcEditSendPassword(model: MainViewModel, draft: MutableState<String>) {
                        model.sendPasswordFromSettings(pcEditPassword(draft))
                        pcEditLambda5(draft, "")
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
    // If two entries share a key, only the last one is kept here, so reordering can drop
    // duplicates.
    val byKey = list.associateBy { it.ref.key }
    // Keys with no matching entry are skipped. For example, list [a, b, c] with keys [c, x, a]
    // gives [c, a, b].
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
    pad: Dp,
) {
    val kind = engineName(live.engine.kind)
    val haptics = LocalHaptics.current
    // видимость сцены — переключатель в её строке
    Head(stringResource(R.string.tab_mesa), where(state, live), pad)
    H3(
        stringResource(R.string.mesa_scenes),
        stringResource(
            if (live.caps.studioModeToggle) R.string.mesa_scenes_desc_studio else R.string.mesa_scenes_desc,
            kind,
        ),
    )
    // сцены, которых нет в текущем состоянии движка, не показываем
    val live_scenes = live.config.mesa.filter { live.state.scene(it.ref) != null }
    val keys = live_scenes.map { it.ref.key }
    // first() cannot throw here because keys come from live_scenes. The lambda is rebuilt whenever
    // live_scenes changes.
    val nameOf = remember(live_scenes) { { k: String -> live_scenes.first { it.ref.key == k }.ref.name } }
    // новый порядок сохраняется в конфиг
    val commit = remember(model) {
        { order: List<String> ->
            model.updateConfig { c -> c.copy(mesa = reorder(c.mesa, order)) }
        }
    }
    ReorderList(keys, nameOf, commit) { k, handle ->
        val sc = live_scenes.first { it.ref.key == k }
        // вложенная сцена получает подпись под именем
        val nested = live.state.scene(sc.ref)?.nested == true
        SetRow(
            name = sc.ref.name,
            sub = if (nested) stringResource(R.string.scene_nested) else null,
            dim = !sc.visible,
            handle = handle,
        ) {
            BigSwitch(
                checked = sc.visible,
                label = stringResource(R.string.show_in_mesa, sc.ref.name),
                onCheckedChange = {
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
        H3(stringResource(R.string.mesa_thumbs))
        val fps = live.config.captureFps
        Segmented(
            listOf(1, 2, 5).map { it to stringResource(R.string.fps_n, it) },
            fps,
            onSelect = { haptics.click(); model.updateConfig { c -> c.copy(captureFps = it) } },
        )
        // Any fps other than 1 or 5 falls back to the text for 2.
        Text(
            stringResource(
                when (fps) { 1 -> R.string.fps_1; 5 -> R.string.fps_5; else -> R.string.fps_2 }
            ),
            modifier = Modifier.padding(top = 8.dp),
            style = T.small.copy(color = C.muted),
        )
    }
    QuickPicker(live, model)
}
