// Stand-in for the desktop program (the "host") that the app pairs with and controls: the real one
// runs on the PC beside OBS or Streamlabs and can't be had here. This one keeps a small studio of
// its own (scenes with items, audio channels, outputs, the app's saved config) and speaks the app's
// protocol on 127.0.0.1 with okhttp's MockWebServer: GET /v1/info, POST /v1/pair with the 6-digit
// code it shows, and the WebSocket at /v1 (challenge, hello with proof, welcome, then commands,
// patches, meters and thumbnails). It reuses the app's protocol classes. Tests and StartApp drive it.
package br.com.cyveza.noar.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.Codes
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.HostInfo
import br.com.cyveza.noar.protocol.INFO_PATH
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.NoArJson
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.PAIR_PATH
import br.com.cyveza.noar.protocol.PROTOCOL_VERSION
import br.com.cyveza.noar.protocol.PairError
import br.com.cyveza.noar.protocol.PairRequest
import br.com.cyveza.noar.protocol.PairResponse
import br.com.cyveza.noar.protocol.PairingCrypto
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.protocol.RejectReason
import br.com.cyveza.noar.protocol.SERVICE_TYPE
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.THUMB_FRAME
import br.com.cyveza.noar.protocol.TransitionInfo
import br.com.cyveza.noar.protocol.WS_PATH
import br.com.cyveza.noar.protocol.apply
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.serialization.KSerializer
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/**
 * Serves HTTP and WebSocket from one MockWebServer. Its Routes dispatcher answers info and pair
 * requests, and gives each socket upgrade a new Session. Pairing stores a key made from a fresh
 * token under the device id, then rotates the code. A Session's hello must prove that key against
 * its own challenge nonce before the Session joins the ready sessions and receives a welcome with
 * the reconciled config. Pairing, welcome, addScene and commands take the instance lock. Patches
 * from commands go to every ready session, while meters and thumbnails run on one daemon timer
 * thread. Call start before announce, which publishes the chosen port.
 */
class DesktopStandIn(val name: String = "Studio PC", val engine: EngineKind = EngineKind.OBS) {
    val hostId = "pc-" + PairingCrypto.newNonce().take(8)

    /** The code the PC shows; pairing with it makes a new one. */
    @Volatile var code = PairingCrypto.newPairCode()
        private set
    @Volatile private var codeAt = System.currentTimeMillis()
    /** How long a shown code stays good. */
    @Volatile var codeTtlMs = 5 * 60_000L

    @Volatile var caps = Capabilities(
        previewBus = true, studioModeToggle = true, thumbnails = true, meters = true,
        recordPause = true, transitionInfo = true,
    )
        private set
    @Volatile var state = StudioState(
        scenes = listOf(
            scene("s1", "Camera", "Webcam", "Logo"),
            scene("s2", "Screen", "Display", "Webcam"),
            scene("s3", "Break", "Slide"),
            scene("s4", "Lower third", "Name tag").copy(nested = true),
        ),
        program = EngineRef("s1", "Camera"),
        preview = EngineRef("s2", "Screen"),
        studioMode = true,
        transition = TransitionInfo("Fade", 300),
        audio = listOf(
            channel("a1", "Mic 1", AudioKind.MIC, 0.8f),
            channel("a2", "Mic 2", AudioKind.MIC, 0.7f),
            channel("a3", "Desktop audio", AudioKind.DESKTOP, 0.6f),
            channel("a4", "Music", AudioKind.MEDIA, 0.4f),
        ),
    )
        private set
    /** The app's saved config for this PC; reconciled with the studio before each welcome. */
    @Volatile var config = EngineConfig()
    @Volatile var password: String? = null
        private set
    @Volatile var locale: String? = null
        private set
    /** While false, commands get no answer at all. */
    @Volatile var answering = true
    /** Everything the app sent, in order. */
    val received = CopyOnWriteArrayList<Message>()

    private val tokenKeys = ConcurrentHashMap<String, ByteArray>()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val timer = Executors.newScheduledThreadPool(1) { r -> Thread(r, "desktop-stand-in").apply { isDaemon = true } }
    private var server: MockWebServer? = null
    private var registration: Pair<NsdManager, NsdManager.RegistrationListener>? = null
    private var recordBank = 0L
    private var recordSince = 0L
    var port = 0
        private set

    /** Listens on 127.0.0.1: a free port the first time, then the same one unless told otherwise. */
    fun start(port: Int = this.port.takeIf { it != 0 } ?: ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }): DesktopStandIn {
        // A stop's sessions may still hold the port for a moment.
        var tries = 0
        while (server == null) {
            server = try {
                MockWebServer().apply {
                    dispatcher = Routes()
                    start(InetAddress.getByName("127.0.0.1"), port)
                }
            } catch (e: BindException) {
                if (++tries == 50) throw e
                Thread.sleep(100)
                null
            }
        }
        this.port = server!!.port
        println("Desktop stand-in \"$name\" on 127.0.0.1:${this.port}, pair code $code")
        return this
    }

    /** Stops listening, which cuts every session. */
    fun stop() {
        server?.close()
        server = null
    }

    /** Registers `_noar._tcp` at 127.0.0.1 and the current port, with the TXT the app reads. */
    fun announce(context: Context, serviceName: String = name) {
        val nsd = context.getSystemService(NsdManager::class.java)
        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = SERVICE_TYPE
            port = this@DesktopStandIn.port
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            setAttribute("id", hostId)
            setAttribute("name", name)
            setAttribute("engine", engine.name.lowercase())
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        registration = nsd to listener
    }

    fun withdraw() {
        registration?.let { (nsd, listener) -> nsd.unregisterService(listener) }
        registration = null
    }

    /** Makes the shown code run out at once. */
    fun expireCode() {
        codeTtlMs = 0
    }

    /** Forgets every paired tablet: their tokens are refused from now on. */
    fun forgetTablets() = tokenKeys.clear()

    fun setCapabilities(c: Capabilities) {
        caps = c
        broadcast(Message.CapabilitiesChanged(c))
    }

    /** A scene made on the PC: the studio gains it, the config lists it, the app hears of it. */
    fun addScene(sceneName: String) {
        val r = synchronized(this) {
            state = state.copy(scenes = state.scenes + scene("s" + (state.scenes.size + 1), sceneName, "Webcam"))
            Reconciler.reconcile(config, state).also { config = it.config }
        }
        broadcast(Message.Patch(listOf(StatePatch.Scenes(state.scenes))))
        broadcast(Message.ConfigChanged(config))
        r.newScenes.forEach { broadcast(Message.Notice(Codes.NOTICE_NEW_SCENE, mapOf("name" to it.name))) }
    }

    private fun broadcast(m: Message) = sessions.filter { it.ready }.forEach { it.send(m) }

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
            INFO_PATH -> json(200, HostInfo.serializer(), HostInfo(hostId, name, engine, PROTOCOL_VERSION))
            PAIR_PATH -> pair(NoArJson.decodeFromString(PairRequest.serializer(), request.body?.utf8() ?: ""))
            WS_PATH -> MockResponse.Builder().webSocketUpgrade(Session()).build()
            else -> MockResponse.Builder().code(404).build()
        }
    }

    @Synchronized
    private fun pair(req: PairRequest): MockResponse {
        if (System.currentTimeMillis() - codeAt >= codeTtlMs) return json(403, PairError.serializer(), PairError(Codes.PAIR_CODE_EXPIRED))
        if (req.code != code) return json(403, PairError.serializer(), PairError(Codes.PAIR_CODE_INVALID))
        val token = PairingCrypto.newToken()
        tokenKeys[req.deviceId] = PairingCrypto.tokenKey(token)
        code = PairingCrypto.newPairCode()
        codeAt = System.currentTimeMillis()
        return json(200, PairResponse.serializer(), PairResponse(hostId, name, token))
    }

    private fun welcome(): Message.Welcome = synchronized(this) {
        config = Reconciler.reconcile(config, state).config
        Message.Welcome(
            hostId, name, "1.0-stand-in", EngineInfo(engine, "30.2"), EngineStatus(EngineState.READY),
            caps, state, config,
        )
    }

    private class Refused(val code: String, val name: String? = null) : Exception(code)

    /** Applies one command to the studio; the patches describe the change. */
    @Synchronized
    private fun run(c: Command): List<StatePatch> {
        val now = System.currentTimeMillis()
        val patches = when (c) {
            is Command.SetProgramScene -> listOf(StatePatch.Program(sceneOf(c.scene).ref))
            is Command.SetPreviewScene -> {
                if (!state.studioMode) throw Refused(Codes.NO_PREVIEW)
                listOf(StatePatch.Preview(sceneOf(c.scene).ref))
            }
            is Command.Transition -> {
                val next = state.preview?.takeIf { state.studioMode } ?: throw Refused(Codes.NO_PREVIEW)
                listOf(StatePatch.Program(next), StatePatch.Preview(state.program))
            }
            is Command.SetStudioMode ->
                if (c.enabled) listOf(StatePatch.StudioMode(true), StatePatch.Preview(state.program))
                else listOf(StatePatch.StudioMode(false))
            is Command.SetEnginePassword -> {
                password = c.password
                emptyList()
            }
            Command.StartStream -> listOf(StatePatch.Stream(OutputState(OutputPhase.ON)))
            Command.StopStream -> listOf(StatePatch.Stream(OutputState()))
            Command.StartRecord -> {
                recordBank = 0
                recordSince = now
                listOf(StatePatch.Record(OutputState(OutputPhase.ON)))
            }
            Command.PauseRecord -> {
                recordBank += now - recordSince
                listOf(StatePatch.Record(OutputState(OutputPhase.ON, recordBank, paused = true)))
            }
            Command.ResumeRecord -> {
                recordSince = now
                listOf(StatePatch.Record(OutputState(OutputPhase.ON, recordBank)))
            }
            Command.StopRecord -> listOf(StatePatch.Record(OutputState()))
            is Command.SetItemVisible -> {
                val scene = sceneOf(c.scene)
                val item = scene.items.firstOrNull { it.source.matches(c.source) } ?: throw Refused(Codes.SOURCE_NOT_FOUND, c.source.name)
                listOf(StatePatch.ItemVisible(scene.ref, item.itemId, c.visible))
            }
            is Command.SetVolume -> listOf(StatePatch.Audio(channelOf(c.source).copy(position = c.position.coerceIn(0f, 1f))))
            is Command.SetMute -> listOf(StatePatch.Audio(channelOf(c.source).copy(muted = c.muted)))
        }
        state = state.apply(patches)
        return patches
    }

    private fun sceneOf(ref: EngineRef) = state.scene(ref) ?: throw Refused(Codes.SCENE_NOT_FOUND, ref.name)
    private fun channelOf(ref: EngineRef) = state.channel(ref) ?: throw Refused(Codes.SOURCE_NOT_FOUND, ref.name)

    /** One app connection. */
    private inner class Session : WebSocketListener() {
        private val nonce = PairingCrypto.newNonce()
        private var socket: WebSocket? = null
        private var meters: ScheduledFuture<*>? = null
        private var thumbs: ScheduledFuture<*>? = null
        @Volatile var ready = false

        fun send(m: Message) = socket?.send(NoArJson.encodeToString(Message.serializer(), m))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            send(Message.Challenge(nonce))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { NoArJson.decodeFromString(Message.serializer(), text) }.getOrNull() ?: return
            received += m
            if (!ready) {
                if (m is Message.Hello) hello(m)
                return
            }
            when (m) {
                is Message.Ping -> send(Message.Pong(m.t))
                is Message.CommandMsg -> if (answering) command(m)
                is Message.UpdateConfig -> config = m.config
                is Message.Subscribe -> subscribe(m)
                is Message.SetLocale -> locale = m.locale
                else -> {}
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop()
            webSocket.close(code, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        private fun hello(m: Message.Hello) {
            val key = tokenKeys[m.deviceId]
            val refusal = when {
                m.protocolVersion != PROTOCOL_VERSION -> RejectReason.VERSION
                key == null || !PairingCrypto.verify(key, nonce, m.proof) -> RejectReason.NOT_PAIRED
                else -> null
            }
            if (refusal != null) {
                send(Message.Rejected(refusal))
                socket?.close(1000, null)
                return
            }
            locale = m.locale
            ready = true
            sessions += this
            send(welcome())
        }

        private fun command(m: Message.CommandMsg) {
            val patches = try {
                run(m.command)
            } catch (e: Refused) {
                send(Message.Error(m.id, e.code, e.name?.let { mapOf("name" to it) } ?: emptyMap()))
                return
            }
            send(Message.Ack(m.id))
            if (patches.isNotEmpty()) broadcast(Message.Patch(patches))
        }

        private fun subscribe(m: Message.Subscribe) {
            meters?.cancel(false)
            thumbs?.cancel(false)
            if (m.meters) meters = timer.scheduleAtFixedRate({ send(levels()) }, 0, 100, TimeUnit.MILLISECONDS)
            if (m.thumbnailsFps > 0) {
                thumbs = timer.scheduleAtFixedRate({ sendThumbnails() }, 0, 1000L / m.thumbnailsFps, TimeUnit.MILLISECONDS)
            }
        }

        private fun drop() {
            ready = false
            sessions -= this
            meters?.cancel(false)
            thumbs?.cancel(false)
        }

        private fun sendThumbnails() = state.scenes.forEachIndexed { i, scene ->
            val digest = scene.ref.key.encodeToByteArray()
            val frame = Buffer().writeByte(THUMB_FRAME.toInt()).writeByte(digest.size).write(digest).write(thumbnail(i))
            socket?.send(frame.readByteString())
        }
    }

    /** Signal follows each channel's fader, silent when muted; it swells a little over time. */
    private fun levels(): Message.Meters {
        val swell = 0.75f + 0.25f * sin(System.currentTimeMillis() / 300.0).toFloat()
        return Message.Meters(state.audio.map { ch ->
            val a = if (ch.muted) 0f else FaderCurve.obsMul(ch.position) * swell
            MeterLevel(ch.ref.key, listOf(a, a * 0.9f), listOf(minOf(1f, a * 1.2f), minOf(1f, a * 1.1f)))
        })
    }

    /** A 160×90 PNG of the scene: its own colour, with a bar that moves from frame to frame. */
    private fun thumbnail(index: Int): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(index * 0.23f, 0.6f, 0.7f)
        g.fillRect(0, 0, 160, 90)
        g.color = Color.WHITE
        g.fillRect(((System.currentTimeMillis() / 100) % 160).toInt(), 70, 12, 12)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private companion object {
        fun scene(id: String, name: String, vararg items: String) =
            Scene(EngineRef(id, name), items = items.mapIndexed { i, s -> SceneItem(EngineRef("src-$s", s), "${i + 1}", true) })

        fun channel(id: String, name: String, kind: AudioKind, position: Float) =
            AudioChannel(EngineRef(id, name), kind, position, false)

        fun <T> json(code: Int, ser: KSerializer<T>, body: T): MockResponse =
            MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
                .body(NoArJson.encodeToString(ser, body)).build()
    }
}
