package br.com.cyveza.noar.ui

import br.com.cyveza.noar.data.HostsFile
import br.com.cyveza.noar.data.TabletPrefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Pairs the latest hosts file with the latest tablet prefs; a change to either re-emits. */
suspend fun combineHostsAndPrefs(
    hostsFlow: Flow<HostsFile>,
    prefsFlow: Flow<TabletPrefs>,
): Flow<Pair<HostsFile, TabletPrefs>> =
    hostsFlow.combine(prefsFlow) { file, prefs -> file to prefs }
