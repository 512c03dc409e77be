package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Dims
import br.com.cyveza.noar.ui.theme.LocalDims
import br.com.cyveza.noar.ui.theme.NoArTheme
import kotlinx.coroutines.delay

/** The whole app: pairing, settings, quick setup, or the top bar over the chosen tab. */
@Composable
fun NoArRoot(vm: MainViewModel = viewModel()) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val config = LocalConfiguration.current
    val dims = if (config.screenWidthDp < 960) Dims(top = 56.dp, gap = 12.dp, compact = true)
    else Dims(top = 64.dp, gap = 16.dp, compact = false)
    val view = LocalView.current
    val haptics = remember(view, ui.prefs.haptics, ui.prefs.faderTicks) {
        Haptics(view, ui.prefs.haptics, ui.prefs.faderTicks)
    }
    val toast = remember { mutableStateOf<UiText?>(null) }
    LaunchedEffect(haptics) { vm.events.collect(RootToastCollector(haptics, toast)) }
    // The PC hears the new language whenever the app's locale changes.
    val locale = config.locales[0]
    LaunchedEffect(locale) { vm.reportLocale() }

    NoArTheme(dims) {
        CompositionLocalProvider(LocalHaptics provides haptics) {
            Box(Modifier.fillMaxSize().background(C.ground)) {
                if (ui.loaded) RootContent(ui, vm)
                toast.value?.let { t ->
                    Toast(t.resolve(), Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
                    LaunchedEffect(t) {
                        delay(3000)
                        toast.value = null
                    }
                }
            }
        }
    }
}

@Composable
private fun RootContent(ui: UiState, vm: MainViewModel) {
    val d = LocalDims.current
    val live = ui.live
    val section = ui.settings
    when {
        ui.hosts.isEmpty() || ui.pairing -> PairingScreen(vm, canClose = ui.hosts.isNotEmpty())
        section != null -> Box(Modifier.padding(d.gap)) { SettingsScreen(ui, vm, section) }
        live != null && !live.config.quickSetupDone -> Box(Modifier.padding(d.gap)) { QuickSetup(ui, live, vm) }
        else -> Column(Modifier.fillMaxSize()) {
            TopBar(ui, onMenu = { vm.openSettings(SettingsSection.PCS) }, onTab = vm::setTab, vm = vm, onToast = vm::toastText)
            if (live != null) {
                Box(Modifier.weight(1f).padding(start = d.gap, end = d.gap, bottom = d.gap)) {
                    when (ui.tab) {
                        Tab.MESA -> MesaScreen(ui, live, vm)
                        Tab.MIXER -> MixerScreen(ui, live, vm)
                        Tab.DECK -> DeckScreen(ui, live, vm)
                    }
                }
            }
        }
    }
}
