/*
 * Stores the tablet's paired hosts and its preferences as two JSON files in app-private storage
 * through DataStore, and exposes them as flows plus suspending edit helpers. Every change runs
 * inside updateData, so each read-modify-write is atomic and returns the new snapshot. The
 * companion helpers read only from the system.
 */
package br.com.cyveza.noar.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

class Stores(context: Context) {
    private val dir = context.filesDir

    /**
     * Each call opens a separate DataStore on its file, and DataStore allows only one active
     * instance per file in a process, so Stores should be built once.
     */
    private fun <T : Any> store(name: String, ser: KSerializer<T>, default: T) =
        DataStoreFactory.create(
            serializer = JsonSerializer(ser, default),
            produceFile = { File(dir, name) },
        )

    val hosts: DataStore<HostsFile> = store("hosts.json", HostsFile.serializer(), HostsFile())
    val prefs: DataStore<TabletPrefs> = store("tablet.json", TabletPrefs.serializer(), TabletPrefs())

    val hostsFlow: Flow<HostsFile> get() = hosts.data
    val prefsFlow: Flow<TabletPrefs> get() = prefs.data

    /**
     * A UUID is created and saved only while deviceId is empty, so later calls return the same id.
     */
    suspend fun deviceId(): String =
        prefs.updateData { p -> if (p.deviceId.isEmpty()) p.copy(deviceId = UUID.randomUUID().toString()) else p }.deviceId

    /**
     * Dropping any entry with the same hostId first makes re-pairing replace the host (moving it
     * last) instead of duplicating it.
     */
    suspend fun savePaired(h: PairedHost): HostsFile = hosts.updateData { f ->
        val cur = f.hosts.filterNot { it.hostId == h.hostId }
        f.copy(hosts = cur + h, activeHostId = h.hostId)
    }

    suspend fun setActive(hostId: String): HostsFile =
        hosts.updateData { it.copy(activeHostId = hostId) }

    /**
     * An unknown hostId leaves the list unchanged.
     */
    suspend fun updateHost(hostId: String, f: (PairedHost) -> PairedHost): HostsFile =
        hosts.updateData { file -> file.copy(hosts = file.hosts.map { if (it.hostId == hostId) f(it) else it }) }

    suspend fun forget(hostId: String): HostsFile = hosts.updateData { f ->
        val remaining = f.hosts.filterNot { it.hostId == hostId }
        // If the forgotten host was active, the first remaining host becomes active, or null once
        // none remain.
        val activeId = if (f.activeHostId == hostId) remaining.firstOrNull()?.hostId else f.activeHostId
        f.copy(hosts = remaining, activeHostId = activeId)
    }

    suspend fun updatePrefs(f: (TabletPrefs) -> TabletPrefs): TabletPrefs = prefs.updateData { f(it) }

    companion object {
        // The tablet's own name from Settings.Global.DEVICE_NAME. Falls back
        // to the hardware model string when it is unset or blank.
        fun deviceName(context: Context): String =
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?.takeIf { it.isNotBlank() }
                ?: Build.MODEL

        /**
         * The app's chosen locale wins, then the first system locale, then the JVM default, and
         * the result is a BCP 47 tag such as "pt-BR".
         */
        fun uiLocale(context: Context): String {
            val locale =
                AppCompatDelegate.getApplicationLocales()[0]
                    ?: LocaleManagerCompat.getSystemLocales(context)[0]
                    ?: Locale.getDefault()
            return locale.toLanguageTag()
        }
    }
}
