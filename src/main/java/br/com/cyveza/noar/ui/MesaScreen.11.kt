package br.com.cyveza.noar.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.T

// Level readout for one audio meter: loudest RMS channel in dB, or "no signal" near silence.
@Composable
private fun LevelText(state: State<Map<String, MeterLevel>>, id: String) {
    // An unknown id or empty rms list gives 0f, showing no signal.
    val v = state.value[id]?.rms?.maxOrNull() ?: 0f
    // Only amplitudes above 0.0005 reach amplitudeDb, so it never receives zero.
    val text = if (v > 0.0005f) dbText(amplitudeDb(v)) else stringResource(R.string.audio_no_signal)
    Text(text, maxLines = 1, style = T.tiny.copy(color = C.faint))
}
