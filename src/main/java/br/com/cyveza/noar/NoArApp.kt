package br.com.cyveza.noar

import android.app.Application
import br.com.cyveza.noar.data.Stores
import br.com.cyveza.noar.net.Discovery
import br.com.cyveza.noar.net.HostConnection
import br.com.cyveza.noar.net.PairingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

class NoArApp : Application() {
    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        container = Container(this)
    }

    /** One of each for the whole process: the view models share them. */
    class Container(private val app: Application) {
        private val http = OkHttpClient()
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val stores = Stores(app)
        val discovery = Discovery(app)
        val pairing = PairingClient(http)
        val connection = HostConnection(http, scope, ::deviceName, ::locale)

        fun deviceName(): String = Stores.deviceName(app)
        fun locale(): String = Stores.uiLocale(app)
    }
}
