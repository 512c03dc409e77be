package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

// Click on a scene in the bus: haptic feedback, then cut to that scene.
private fun simpleBusClick(haptics: Haptics, model: MainViewModel, scene: Scene) { haptics.click(); model.cut(scene.ref) }

@Composable
private fun Blocked(model: MainViewModel, mod: Modifier) {
    // Read here so the click lambda below can be remembered keyed on haptics and model, and
    // rebuilt only when either changes.
    val haptics = LocalHaptics.current
    Row(mod
        .fillMaxWidth().clip(Shapes.card).background(C.surface).dashedBorder(C.control, 20.dp).padding(40.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        Lamp(Modifier.size(72.dp), 0.5f)
        // fill = false lets the text column shrink to its content instead of taking all leftover
        // width, so the centered spacing keeps lamp, text and button grouped in the middle;
        // widthIn caps it at 640 dp.
        Column(Modifier.weight(1f, false).widthIn(max = 640.dp)) {
            Text(stringResource(R.string.block_title), style = T.title)
            Spacer(Modifier.height(6.dp))
            // The app name goes into block_text as a format argument, so the message uses the
            // localized name.
            Text(stringResource(R.string.block_text, stringResource(R.string.app_name)), style = T.body.copy(color = C.muted))
        }
        // Secundária: é uma saída de segurança, não a ação principal da tela.
        Pill(stringResource(R.string.block_action), secondary = true, onClick = remember(haptics, model) { { haptics.click(); model.setStudioMode(false) } })
    }
}
