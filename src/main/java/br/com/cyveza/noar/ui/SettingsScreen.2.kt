package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.T

@Composable
private fun Head(title: String, sub: String?, saved: Float) = Row(
    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(16.dp),
    verticalAlignment = Alignment.Top
) {
    // Weight lets the title column take the remaining width, keeping the saved label at the right
    // edge.
    Column(Modifier.weight(1f)) {
        Text(title, style = T.title)
        if (sub != null) Text(sub, Modifier.padding(top = 4.dp), style = T.body.copy(color = C.muted))
    }
    // The saved label is always laid out and only faded by alpha, so showing or hiding it never
    // shifts the title; 0 hides it and 1 shows it fully.
    Text(stringResource(R.string.set_saved), Modifier.alpha(saved), style = T.small.copy(color = C.pvw))
}

@Composable
private fun H3(text: String, desc: String? = null) {
    Text(text, Modifier.padding(top = 28.dp), style = T.bodyStrong)
    // Without a description, the spacer gives the same 12dp gap that the description's bottom
    // padding would.
    if (desc != null) Text(desc, Modifier.padding(top = 4.dp, bottom = 12.dp),
        style = T.small.copy(color = C.muted))
    else Spacer(Modifier.height(12.dp))
}

@Composable
private fun Note(text: String) =
    Text(text, Modifier.padding(top = 16.dp), style = T.small.copy(color = C.faint))

// Label naming the engine and the host: the paired host's name if one is active, else the live host name.
@Composable
private fun where(ui: UiState, live: Live): String = stringResource(
    R.string.set_where,
    live.engine.kind.engineName(),
    ui.active?.name ?: live.hostName
)
