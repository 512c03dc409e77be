package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

// PCS section of the settings screen: the section's header, the list of
// paired hosts with their edit and connected markers, the pairing pill and
// the USB note.

@Composable
private fun PcsSection(state: UiState, model: MainViewModel, f: Float) {
    val appName = stringResource(R.string.app_name)
    // Holds the `hostId` being edited, or null for the list. It is kept only while this section
    // stays composed.
    var editing by remember { mutableStateOf<String?>(null) }
    // The edit view shows only while `editing` matches a host still in `state.hosts`. If that host
    // disappears, the list shows again even though `editing` keeps its id.
    val editHost = state.hosts.firstOrNull { it.hostId == editing }
    if (editHost != null) {
        // Clearing `editing` returns to the list.
        PcEdit(editHost, state, model, f, { editing = null })
        // Returning early keeps the header, list and pairing pill from drawing under the edit
        // view.
        return
    }
    Head(stringResource(R.string.set_pcs), stringResource(R.string.pcs_desc, appName), f)
    Column(
        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (host in state.hosts) {
            SetRow(
                host.name,
                engineName(host.engine) + " · " + host.address
            ) {
                // Only the host whose id equals `activeHostId` gets the connected marker. A null
                // active id marks none.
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
                Pill(stringResource(R.string.pcs_edit), onClick = { editing = host.hostId })
            }
        }
    }
    // Pairs a new PC from within Settings.
    Row(verticalAlignment = Alignment.Top) {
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
