/*
 * Keeps one authenticated WebSocket session to a paired host and splits its traffic into three
 * flows: JSON messages, the newest meter reading, and binary thumbnails. connect stores the
 * endpoint and calls open, which builds a ws URL and a listener bound to the current generation
 * number. The host's Challenge is answered with a Hello whose proof comes from the endpoint's
 * token key, and Welcome marks the link Connected. A close or failure goes to lost, which
 * schedules open again after a backoff. Every open, disconnect or rejection bumps the generation,
 * so listeners and retry jobs from an older socket return without effect.
 */
package br.com.cyveza.noar.net

import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.PairingCrypto
import br.com.cyveza.noar.protocol.NoArJson
import br.com.cyveza.noar.protocol.PROTOCOL_VERSION
import br.com.cyveza.noar.protocol.THUMB_FRAME
import br.com.cyveza.noar.protocol.WS_PATH
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The app's link to a paired computer — any engine. Connects outbound,
 * authenticates once, then streams [messages]; [send] pushes commands.
 * Reconnection backs off and surfaces the dropout instead of hanging.
 */
class HostConnection(
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val deviceName: () -> String,
    /** Locale tag sent in `hello`; null sends none. */
    private val locale: () -> String? = { null },
) {
    // Moves Idle → Connecting → Connected; a dropout gives Reconnecting, a Rejected reply gives
    // Failed, and disconnect returns it to Idle.
    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /** All host-driven messages except meters. */
    private val _messages = MutableSharedFlow<Message>(extraBufferCapacity = 256)
    val messages: SharedFlow<Message> = _messages.asSharedFlow()

    /** Meter levels — only the newest is kept. */
    private val _meters = MutableSharedFlow<Message.Meters>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val meters: SharedFlow<Message.Meters> = _meters.asSharedFlow()

    /** Binary thumbnail frames: (digest, image bytes). */
    private val _thumbs = MutableSharedFlow<Pair<String, ByteArray>>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val thumbs: SharedFlow<Pair<String, ByteArray>> = _thumbs.asSharedFlow()

    // Null means no session is wanted; lost checks it so nothing reconnects after disconnect.
    private var endpoint: Endpoint? = null
    private var socket: WebSocket? = null
    private var attempt = 0
    private var generation = 0 // bumps per connection — stale callbacks die
    private var retryJob: Job? = null
    // Set only on the first drop of a run, so consecutive Reconnecting states all report when the
    // link was first lost.
    private var lostAt = 0L

    /** Start (or restart) a session to [ep]; reconnects until [disconnect]. */
    fun connect(ep: Endpoint) {
        // Runs first because it also clears endpoint; the new endpoint must be stored afterwards.
        disconnect()
        endpoint = ep
        attempt = 0
        open()
    }

    fun disconnect() {
        generation++
        retryJob?.cancel()
        // This socket's later onClosed carries an old generation, so lost ignores it.
        socket?.close(1000, null)
        socket = null
        endpoint = null
        _state.value = ConnState.Idle
    }

    /** Skip the backoff and retry now. */
    fun retryNow() {
        // A retry only makes sense while a backoff is pending; in any other state a socket is
        // open, opening, idle or failed.
        if (_state.value !is ConnState.Reconnecting || endpoint == null) return
        retryJob?.cancel()
        open()
    }

    /** Send one command; false (and no-op) when not connected or the socket
     *  refused it. */
    fun send(msg: Message): Boolean {
        if (_state.value != ConnState.Connected) return false
        return socket?.send(NoArJson.encodeToString(Message.serializer(), msg)) ?: false
    }

    private fun open() {
        val ep = endpoint ?: return
        // Captured by the listener below to tell this socket's callbacks from those of any later
        // socket.
        val gen = ++generation
        // Reconnecting is kept during a retry so the attempt count stays visible until Welcome
        // arrives.
        if (_state.value !is ConnState.Reconnecting) _state.value = ConnState.Connecting
        val request = Request.Builder()
            .url("ws://${ep.address}:${ep.port}$WS_PATH")
            .build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != generation) return
                // Frames that fail to decode are dropped silently.
                val msg = runCatching {
                    NoArJson.decodeFromString(Message.serializer(), text)
                }.getOrNull() ?: return
                when (msg) {
                    is Message.Challenge -> webSocket.send(
                        NoArJson.encodeToString(
                            Message.serializer(),
                            Message.Hello(
                                protocolVersion = PROTOCOL_VERSION,
                                deviceId = ep.deviceId,
                                deviceName = deviceName(),
                                proof = PairingCrypto.proof(ep.tokenKey, msg.nonce),
                                locale = locale(),
                            ),
                        ),
                    )
                    is Message.Rejected -> {
                        // The onClosed that follows this close then sees a stale generation, so
                        // lost returns and Failed stays the state.
                        generation++ // stop reconnecting after a rejection
                        _state.value = ConnState.Failed(msg.reason)
                        webSocket.close(1000, null)
                    }
                    is Message.Welcome -> {
                        // Resetting attempt makes the next dropout start again at the shortest
                        // delay.
                        attempt = 0
                        _messages.tryEmit(msg)
                        _state.value = ConnState.Connected
                    }
                    is Message.Meters -> _meters.tryEmit(msg)
                    else -> _messages.tryEmit(msg)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (gen != generation) return
                // Binary frame: type(1)=1 thumb | digest_len u8 | digest | image.
                if (bytes.size >= 3 && bytes[0] == THUMB_FRAME) {
                    val digestLen = bytes[1].toInt() and 0xff
                    // Example: size 10 with digest length 3 takes bytes 2..4 as the digest and
                    // bytes 5..9 as the image; a digest length of 9 would need 11 bytes and is
                    // dropped.
                    if (2 + digestLen > bytes.size) return
                    val digest = bytes.substring(2, 2 + digestLen).utf8()
                    _thumbs.tryEmit(digest to bytes.substring(2 + digestLen).toByteArray())
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(gen)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(gen)
        })
    }

    private fun lost(gen: Int) {
        // An explicit disconnect, a rejection or a newer socket makes the gen check or endpoint
        // check fail.
        if (gen != generation || endpoint == null) return
        val now = System.currentTimeMillis()
        if (_state.value !is ConnState.Reconnecting) lostAt = now
        attempt++
        val wait = backoffMs(attempt)
        _state.value = ConnState.Reconnecting(attempt, now + wait, lostAt)
        retryJob = scope.launch {
            delay(wait)
            // Checked again because disconnect or a new connect may have run during the delay.
            if (gen == generation) open()
        }
    }

    companion object {
        /** Capped exponential backoff: 1→2→4→8→10→10 s. */
        fun backoffMs(attempt: Int): Long =
            minOf(10_000L, 1_000L shl (attempt - 1).coerceIn(0, 4))
    }
}
