/*
 * Saves a host's new name, trimmed and cut to 40 characters; blank names are ignored.
 */
package br.com.cyveza.noar.ui

internal suspend fun MainViewModel.renameHostInStore(name: String, hostId: String) {
    if (name.isBlank()) return
    c.stores.updateHost(hostId) { it.copy(name = name.trim().take(40)) }
}
