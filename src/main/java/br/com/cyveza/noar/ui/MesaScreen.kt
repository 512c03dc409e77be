package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.LocalDims

// Lays out the mesa screen: the program card or the monitor and bus rows,
// plus the quick audio controls, depending on what the live state can show.
@Composable
fun MesaScreen(state: UiState, live: Live, model: MainViewModel) {
  val dims = LocalDims.current
  // Passed on as State, not its value, so meter ticks don't invalidate this scope.
  val meters = model.meters.collectAsStateWithLifecycle()
  val scenes = Reconciler.mesaScenes(live.config, live.state)
  PhysicalLtr {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(dims.gap),
    ) {
      // Order matters: if the program can't be observed, the blocked panel wins even when
      // thumbnails are available.
      when {
        !live.caps.programObservable ->
          Blocked(model = model, modifier = Modifier.weight(1f))
        live.caps.thumbnails -> {
          FullMonitors(state, live, model)
          // Both bus rows split equally the space that the monitors and audio controls leave.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            BusRow(
              first = true,
              list = scenes,
              state = state,
              live = live,
              model = model,
              modifier = Modifier.weight(1f),
            )
            BusRow(
              first = false,
              list = scenes,
              state = state,
              live = live,
              model = model,
              modifier = Modifier.weight(1f),
            )
          }
        }
        else -> {
          ProgramCard(live)
          SimpleBus(scenes, state, live, model, Modifier.weight(1f))
        }
      }
      // Outside the when, so audio controls appear in every branch, including the blocked one.
      QuickAudio(live, model, meters)
    }
  }
}
