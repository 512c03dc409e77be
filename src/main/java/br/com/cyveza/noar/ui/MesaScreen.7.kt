package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.T
import kotlin.math.ceil

@Composable
private fun SimpleBus(
    scenes: List<Scene>,
    ui: UiState,
    live: Live,
    vm: MainViewModel,
    modifier: Modifier,
) {
    val haptics = LocalHaptics.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.width(120.dp).fillMaxHeight().padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.bus_pgm), style = T.big.copy(color = C.pgmLabel))
            Text(stringResource(R.string.bus_pgm_hint), style = T.tiny.copy(color = C.faint))
        }
        // Até 4 cenas numa linha só; acima disso, metade por linha, entre 1 e 6 teclas por linha.
        val perRow = (if (scenes.size > 4) ceil(scenes.size / 2.0).toInt() else scenes.size).coerceIn(1, 6)
        // For example, 7 scenes give 4 per row, so rows of 4 and 3. 13 scenes would give 7 but are
        // capped at 6, so rows of 6, 6 and 1. An empty list still gives 1, chunked returns no
        // rows, and no keys are drawn.
        val rows = scenes.chunked(perRow)
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (row in rows) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    for (scene in row) {
                        // With no program on air, no key is shown as active.
                        val program = live.state.program
                        // The click lambda is remembered per haptics, vm and scene, so the same
                        // instance is reused across recompositions until one of these changes.
                        SceneKey(
                            scene.ref.name,
                            program != null && program.matches(scene.ref),
                            ui.pendingProgram == scene.ref.key,
                            true,
                            ui.operable,
                            Modifier.weight(1f).fillMaxHeight(),
                            true,
                            remember(haptics, vm, scene) {
                                {
                                    haptics.tick()
                                    vm.selectProgram(scene)
                                }
                            },
                        )
                    }
                    // Completa a última linha para as teclas manterem a mesma largura.
                    repeat(perRow - row.size) {
                        // Each spacer takes the same weight as a key, so keys in a short row keep
                        // the full-row width.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
