// Stand-in for the platform's per-app language service: a Robolectric host only records the
// languages an app asks for. This shadow of LocaleManager also does the system's part: it applies
// the app's first language to the configuration and recreates the app's activities, and an empty
// list brings back the device's own languages.
package br.com.cyveza.noar.stubs

import android.app.LocaleManager
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33, isInAndroidSdk = false)
class LocaleStandIn : ShadowLocaleManager() {
    /** Robolectric's three-argument form comes through here too. */
    @Implementation
    override fun setApplicationLocales(appPackageName: String, locales: LocaleList) {
        super.setApplicationLocales(appPackageName, locales)
        apply(locales)
    }

    /** The device's languages, whatever the app has chosen. */
    @Implementation(minSdk = 34)
    override fun getSystemLocales(): LocaleList = system ?: super.getSystemLocales()

    /** On the main thread, as the system does it, whichever thread asked. */
    private fun apply(locales: LocaleList) = Handler(Looper.getMainLooper()).post {
        // Nothing to undo while the device's languages were never replaced.
        if (system == null && locales.isEmpty) return@post
        val device = system ?: RuntimeEnvironment.getApplication().resources.configuration.locales.also { system = it }
        // Only the first language reaches the configuration, where the platform puts the whole
        // list there.
        val locale = if (locales.isEmpty) device[0] else locales[0]
        RuntimeEnvironment.setQualifiers("+b+" + locale.toLanguageTag().replace('-', '+'))
        // Only resumed activities are recreated here, while the platform's configuration change
        // also reaches stopped ones when they come back.
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { it.recreate() }
    }

    companion object {
        private var system: LocaleList? = null

        /** Forgets the device's languages, for a new host. */
        fun clear() {
            system = null
        }
    }
}
