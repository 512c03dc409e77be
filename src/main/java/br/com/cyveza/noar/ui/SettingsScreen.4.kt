package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.data.PairedHost
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

@Composable
private fun PcEdit(
    host: PairedHost,
    state: UiState,
    vm: MainViewModel,
    pad: Float,
    onBack: () -> Unit,
) {
    val app = stringResource(R.string.app_name)
    // Keyed on hostId so that opening another host resets the draft name instead of carrying over
    // unsaved edits.
    var name by remember(host.hostId) { mutableStateOf(host.name) }
    var pw by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    var confirmForget by remember { mutableStateOf(false) }
    // The header shows the saved name, not the draft, until Save is pressed.
    Head(host.name, "${engineName(host.engine)} · ${host.address}", pad)
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.pc_name),
            style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight),
        )
        // Drafts are capped at 40 characters; longer input, including pastes, is cut rather than
        // rejected.
        TextInput(name, { name = it.take(40) }, Modifier.fillMaxWidth())
    }
    // Password field only for non-Streamlabs hosts, and only for the active host.
    if (host.engine != EngineKind.STREAMLABS && host.hostId == state.activeHostId) {
        Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.pc_pw),
                style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The last argument is the inverse of show.
                TextInput(pw, { pw = it }, Modifier.weight(1f), !show)
                Pill(stringResource(if (show) R.string.pc_hide else R.string.pc_show)) { show = !show }
                // Sending needs a non-empty password and a live connection; the draft is never
                // cleared after sending.
                Pill(stringResource(R.string.pc_pw_send), enabled = pw.isNotEmpty() && state.connected) {
                    vm.sendRelayPassword(pw)
                }
            }
            Text(stringResource(R.string.pc_pw_desc, app), style = T.small.copy(color = C.muted))
        }
    }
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
        // Forgetting takes two taps: the first only swaps this row for a confirmation prompt.
        if (confirmForget) {
            Text(
                stringResource(R.string.pc_forget_q, host.name),
                style = T.small.copy(color = C.negativeInk),
                modifier = Modifier.weight(1f),
            )
            Pill(stringResource(R.string.cancel)) { confirmForget = false }
            Pill(stringResource(R.string.pc_forget_yes), color = C.pgm) {
                // Leaves the screen before the host is removed; the save button below does the
                // reverse and saves before leaving.
                onBack()
                vm.forgetHost(host)
            }
        } else {
            Pill(stringResource(R.string.pc_forget), color = Color.Transparent, text = C.negativeInk) {
                confirmForget = true
            }
            Spacer(Modifier.weight(1f))
            Pill(stringResource(R.string.cancel)) { onBack() }
            Pill(stringResource(R.string.save), primary = true) {
                // A name that is blank after trimming falls back to the address, so "  " saves as
                // the host's address; surrounding spaces are always stripped.
                vm.saveHost(host.copy(name = name.trim().ifEmpty { host.address }))
                onBack()
            }
        }
    }
}
