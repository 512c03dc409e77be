// Stand-in for the platform's NSD (mDNS) service, which a Robolectric host doesn't have: a shadow
// of NsdManager that reports to discoverers exactly the services registered with it in this
// process (the desktop stand-in registers itself), and nothing else.
package br.com.cyveza.noar.stubs

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class NsdStandIn : ShadowNsdManager() {
    private class Discoverer(val type: String, val executor: Executor, val listener: NsdManager.DiscoveryListener)

    @Implementation
    override fun registerService(info: NsdServiceInfo, protocolType: Int, executor: Executor, listener: NsdManager.RegistrationListener) {
        super.registerService(info, protocolType, executor, listener)
        synchronized(lock) { services[listener] = info }
        /**
         * Discoverers hear of a new service at once, with the address, port and TXT it was
         * registered with; the platform's onServiceFound carries only name and type and leaves the
         * rest to resolving.
         */
        discoverers().filter { it.type == info.serviceType }.forEach { d -> d.executor.execute { d.listener.onServiceFound(info) } }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        super.unregisterService(listener)
        val info = synchronized(lock) { services.remove(listener) } ?: return
        // Lost services also come with all their registered fields, not just name and type.
        discoverers().filter { it.type == info.serviceType }.forEach { d -> d.executor.execute { d.listener.onServiceLost(info) } }
    }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, network: Network?, executor: Executor, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, network, executor, listener)
        synchronized(lock) { discovering += Discoverer(serviceType, executor, listener) }
        executor.execute { listener.onDiscoveryStarted(serviceType) }
        registered().filter { it.serviceType == serviceType }.forEach { executor.execute { listener.onServiceFound(it) } }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        super.stopServiceDiscovery(listener)
        synchronized(lock) { discovering.removeAll { it.listener === listener } }
    }

    /** Hands the callback the registered service of that name, with its address, port and TXT. */
    @Implementation(minSdk = 34)
    override fun registerServiceInfoCallback(info: NsdServiceInfo, executor: Executor, callback: Any) {
        super.registerServiceInfoCallback(info, executor, callback)
        val cb = callback as NsdManager.ServiceInfoCallback
        registered().filter { it.serviceName == info.serviceName && it.serviceType == info.serviceType }
            .forEach { executor.execute { cb.onServiceUpdated(it) } }
    }

    companion object {
        private val lock = Any()
        private val services = linkedMapOf<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discovering = mutableListOf<Discoverer>()

        private fun registered() = synchronized(lock) { services.values.toList() }
        private fun discoverers() = synchronized(lock) { discovering.toList() }

        @Resetter
        @JvmStatic
        fun clear() = synchronized(lock) {
            services.clear()
            discovering.clear()
        }
    }
}
