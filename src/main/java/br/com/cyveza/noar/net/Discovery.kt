/*
 * Browses the network over NSD for SERVICE_TYPE and streams the current list of hosts as a Flow.
 * Each found service is resolved, either by a registered info callback running on a one-thread
 * executor (API 34+) or by a single resolve. publish then turns the result and its TXT attributes
 * into a FoundHost keyed by device id. The found and ids maps are shared across callback threads
 * and guarded by locking on found, and every change emits a fresh snapshot list. Closing the
 * collector stops discovery, unregisters the info callbacks, releases the multicast lock and shuts
 * down the executor.
 */
package br.com.cyveza.noar.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build

import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.SERVICE_TYPE

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** NSD discovery of `_noar._tcp` hosts. Holds a Wi-Fi multicast lock while scanning. */
class Discovery(private val context: Context) {
    private val nsd = context.getSystemService(NsdManager::class.java)

    /** Cold Flow of hosts currently on the network; cancel the collector to stop discovery. */
    fun hosts(): Flow<List<FoundHost>> = callbackFlow {
        // Insertion-ordered and keyed by device id, so the emitted list keeps first-seen order,
        // and a host re-announced with the same id replaces its entry instead of appearing twice.
        val found = linkedMapOf<String, FoundHost>()
        // Service name → device id, so a lost service finds its entry whatever name it announced.
        val ids = mutableMapOf<String, String>()
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference-counted, so the single release in awaitClose frees the lock fully.
        val lock = wifi.createMulticastLock("noar-discovery").apply { setReferenceCounted(false); acquire() }
        // Single-threaded executor: service info callbacks are delivered one at a time.
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
        val infoCallbacks = mutableListOf<NsdManager.ServiceInfoCallback>()

        fun publish(info: NsdServiceInfo) {
            // A TXT key with no value maps to null here, so below it is treated the same as a
            // missing key.
            val txt = info.attributes.mapValues { it.value?.decodeToString() }
            @Suppress("DEPRECATION")
            val addr = if (Build.VERSION.SDK_INT >= 34) info.hostAddresses.firstOrNull() else info.host
            // A service with no address is dropped without any emission.
            val ip = addr?.hostAddress ?: return
            // With no id attribute the service name becomes the key; two service names sharing one
            // id collapse into a single entry.
            val deviceId = txt["id"] ?: info.serviceName
            // An unrecognised or missing engine value leaves kind null rather than failing.
            val kind = when (txt["engine"]) {
                "obs" -> EngineKind.OBS
                "streamlabs" -> EngineKind.STREAMLABS
                else -> null
            }
            // Guarded because updates and losts may come on different threads.
            synchronized(found) {
                found[deviceId] = FoundHost(
                    deviceId,
                    txt["name"] ?: info.serviceName,
                    ip,
                    info.port,
                    kind,
                )
                // onServiceLost only receives the service name, so this mapping is how it finds
                // the entry to remove.
                ids[info.serviceName] = deviceId
                // Sent while holding the lock so snapshots leave in the same order as the changes;
                // trySend does not suspend inside the callback.
                trySend(found.values.toList())
            }
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (Build.VERSION.SDK_INT >= 34) {
                    // API 34+: track updates so a host's address and name stay current.
                    val cb = object : NsdManager.ServiceInfoCallback {
                        override fun onServiceUpdated(si: NsdServiceInfo) = publish(si)
                        override fun onServiceLost() {}   // never evict from an update callback
                        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
                        override fun onServiceInfoCallbackUnregistered() {}
                    }
                    // Recorded so awaitClose can unregister every callback it started.
                    synchronized(infoCallbacks) { infoCallbacks.add(cb) }
                    nsd.registerServiceInfoCallback(info, executor, cb)
                } else {
                    @Suppress("DEPRECATION")
                    nsd.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onServiceResolved(si: NsdServiceInfo) = publish(si)
                        // A failed resolve is ignored, so that host simply never appears in the
                        // list.
                        override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {}
                    })
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                synchronized(found) {
                    // A name that was never published removes nothing, but the unchanged list is
                    // still emitted.
                    ids.remove(info.serviceName)?.let { found.remove(it) }
                    trySend(found.values.toList())
                }
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // Gives collectors an initial empty value before any host is found.
        trySend(emptyList())
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        awaitClose {
            // Failures are swallowed so the remaining cleanup still runs.
            runCatching { nsd.stopServiceDiscovery(listener) }
            if (Build.VERSION.SDK_INT >= 34) {
                // Copied under the lock so unregistering happens outside it.
                val callbacks = synchronized(infoCallbacks) { infoCallbacks.toList() }
                for (cb in callbacks) runCatching { nsd.unregisterServiceInfoCallback(cb) }
            }
            lock.release()
            // Shut down last, after the callbacks that post to it are unregistered.
            executor.shutdown()
        }
    }
}
