package br.com.cyveza.noar.ui

/** While [reconnecting] is set, watches discovered hosts and re-points the active host
 *  when it is found at a different address or port. */
suspend fun watchDiscovery(model: MainViewModel, reconnecting: Boolean) {
    if (!reconnecting) return
    // Suspends for as long as the discovery flow keeps emitting.
    model.c.discovery.hosts().collect(HostDiscoveryCollector(model))
}
