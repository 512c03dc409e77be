/*
 * Keeps the remote-control screen state for an engine running on a paired host and turns user
 * actions into protocol messages. The init block starts collectors that fill the StateFlows from
 * the host store and the connection. onMessage then folds each incoming message into the single
 * UiState held in _ui. Commands go out through run, which pairs each id with a deferred in pending
 * that onMessage completes on Ack or Error. Program and preview picks are marked pending until
 * matching patches arrive. Fader values are kept as local anchors in _faders until the echoed
 * level matches or a timeout drops them.
 */
package br.com.cyveza.noar.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyveza.noar.NoArApp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.data.HostsFile
import br.com.cyveza.noar.data.PairedHost
import br.com.cyveza.noar.data.TabletPrefs
import br.com.cyveza.noar.data.TokenCipher
import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.net.Endpoint
import br.com.cyveza.noar.net.FoundHost
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.ItemMode
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.PairingCrypto
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.apply
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

class MainViewModel(app: Application) : AndroidViewModel(app) {
    internal val c = (app as NoArApp).container
    internal val conn = c.connection

    /**
     * Internal, so other code in the module can write the state as well as read it.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * tryEmit never suspends. With no collector an event is simply lost, because there is no
     * replay. With a collector and all 16 buffer slots full, tryEmit returns false and the event
     * is dropped.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    /**
     * conflate lets a slow UI skip intermediate meter frames. Upstream is kept for 1 s after the
     * last subscriber leaves.
     */
    val meters: StateFlow<Map<String, MeterLevel>> =
        MeterLevelFlow(conn.meters)
            .conflate()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(1000), emptyMap())

    /**
     * Emptied in connectActive before each connect, so images from a previous host are not shown
     * for the new one.
     */
    internal val _thumbs = MutableStateFlow<Map<String, Pair<ImageBitmap, Long>>>(emptyMap())
    val thumbs: StateFlow<Map<String, Pair<ImageBitmap, Long>>> = _thumbs.asStateFlow()

    /** Âncora do arrasto/release: o valor local vence o echo de estado do PC até casar. */
    internal val _faders = MutableStateFlow<Map<String, Float>>(emptyMap())
    val faders: StateFlow<Map<String, Float>> = _faders.asStateFlow()

    /**
     * Shared by run and faderDrag, so every CommandMsg from this model carries a distinct id
     * starting at 1. Fader drag sends never enter pending, so any reply to them finds no entry and
     * is ignored.
     */
    internal val ids = AtomicLong(1)
    /**
     * Command id to the deferred that run awaits. onMessage completes it on Ack or Error, and run
     * removes it on send failure, reply or timeout.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<Message>>()

    /**
     * Only cut uses this job, so a new cut cancels the confirmation wait of the previous one.
     */
    private var pendingJob: Job? = null

    init {
        // estado do store → ui
        viewModelScope.launch {
            combineHostsAndPrefs(c.stores.hostsFlow, c.stores.prefsFlow).collect(HostsCollector(this@MainViewModel))
        }
        // estado da conexão → ui
        viewModelScope.launch { conn.state.collect(ConnStateCollector(this@MainViewModel)) }
        viewModelScope.launch { conn.messages.collect(MessageCollector(this@MainViewModel)) }
        viewModelScope.launch(Dispatchers.Default) { conn.thumbs.collect(ThumbCollector(this@MainViewModel)) }
        // enquanto reconecta, a descoberta pode achar o host ativo num endereço novo
        viewModelScope.launch {
            // collectLatest cancels the running watchDiscovery whenever the distinct value
            // changes, so only one discovery watch is active at a time.
            ReconnectingFlow(conn.state).distinctUntilChanged().collectLatest { watchDiscovery(this@MainViewModel, it) }
        }
        // transição de estado da conexão → toast
        viewModelScope.launch {
            // Toasts fire only on transitions between connected, reconnecting and other states. A
            // failed state is a token the host refused.
            conn.state
                .map {
                    // Collapses each state to a key. Updates that stay within the same kind of
                    // state then do not pass distinctUntilChanged and cannot repeat a toast.
                    when (it) {
                        is ConnState.Connected -> "live"
                        is ConnState.Reconnecting -> "reconnecting"
                        is ConnState.Failed -> "failed"
                        else -> "none"
                    }
                }
                .distinctUntilChanged()
                .collectLatest { key ->
                    val name = _ui.value.active?.name ?: ""
                    when (key) {
                        "live" -> {}
                        "reconnecting" -> {
                            // Re-reads the live state because the key drops its fields. If the
                            // state has already left Reconnecting, nothing is shown. A since of
                            // zero or less also shows no toast.
                            val cur = conn.state.value as? ConnState.Reconnecting ?: return@collectLatest
                            if (cur.since > 0) toast(UiText.res(R.string.notice_lost, name))
                        }
                        "failed" -> toast(UiText.res(R.string.rejected_title, name))
                    }
                }
        }
        // Heartbeat every 5 s, sent only while connected. The Pong branch of onMessage turns the
        // echoed timestamp into latencyMs. The loop ends only when viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                if (_ui.value.connected) conn.send(Message.Ping(SystemClock.elapsedRealtime()))
                delay(5000)
            }
        }
    }

    // ── conexão ──
    internal suspend fun connectActive(h: HostsFile) {
        // With no host matching activeHostId, the connection is dropped and live is cleared. If
        // the sealed token cannot be opened (exception or null), the connection is dropped and the
        // method returns without touching the UI state.
        val host = h.hosts.firstOrNull { it.hostId == h.activeHostId }
        if (host == null) {
            conn.disconnect()
            _ui.update { it.copy(live = null) }
            return
        }
        val token = runCatching { TokenCipher.open(host.sealedToken) }.getOrNull() ?: run {
            conn.disconnect()
            return
        }
        // Clearing live first means the screen shows no data until the new host's Welcome rebuilds
        // it.
        _ui.update { it.copy(live = null) }
        _thumbs.value = emptyMap()
        conn.connect(
            Endpoint(host.address, host.port, c.stores.deviceId(),
                PairingCrypto.tokenKey(token)),
        )
    }

    internal fun onMessage(m: Message) {
        // One timestamp per message, used for streamAt and recordAt, so both reflect when the
        // message arrived.
        val nowRt = SystemClock.elapsedRealtime()
        when (m) {
            is Message.Welcome -> {
                // Welcome replaces live as a whole and drops any pending program or preview cue
                // left from an earlier session.
                _ui.update {
                    it.copy(
                        live = Live(
                            m.hostName, m.engine, m.status, m.capabilities, m.state, m.config,
                            streamAt = nowRt, recordAt = nowRt,
                        ),
                        pendingProgram = null,
                        pendingPreview = null,
                    )
                }
                // onMessage is not suspending, so the store write runs in its own coroutine. It is
                // skipped when no host is active.
                viewModelScope.launch {
                    val active = _ui.value.activeHostId ?: return@launch
                    c.stores.updateHost(active) { it.copy(name = m.hostName, engine = m.engine.kind) }
                }
            }
            is Message.EngineChanged -> {
                // live?.copy leaves the state unchanged if no Welcome has arrived yet. resubscribe
                // follows because the new capabilities and config can change what should be
                // streamed.
                _ui.update {
                    it.copy(
                        live = it.live?.copy(
                            engine = m.engine, caps = m.capabilities, state = m.state,
                            config = m.config, streamAt = nowRt, recordAt = nowRt,
                        ),
                    )
                }
                resubscribe()
            }
            is Message.Patch -> applyPatches(m.patches, nowRt)
            is Message.StatusChanged -> _ui.update { it.copy(live = it.live?.copy(status = m.status)) }
            is Message.CapabilitiesChanged -> {
                _ui.update { it.copy(live = it.live?.copy(caps = m.capabilities)) }
                resubscribe()
            }
            is Message.ConfigChanged -> _ui.update { it.copy(live = it.live?.copy(config = m.config)) }
            is Message.Ack -> pending.remove(m.id)?.complete(m)
            is Message.Error -> pending.remove(m.id)?.complete(m)
            is Message.Notice -> if (m.code == "NEW_SCENE") toast(UiText.res(R.string.toast_new_scene, m.params["name"] ?: ""))
            is Message.Pong -> _ui.update { it.copy(latencyMs = (SystemClock.elapsedRealtime() - m.t).toInt()) }
            else -> {}
        }
    }

    /**
     * A Program or Preview patch whose scene key equals the pending cue clears it, and cut's wait
     * loop polls for exactly that. Patches are ignored while live is null, but the fader step
     * still runs. A fader anchor is kept while its channel is being dragged, or unless an Audio
     * patch for that channel lands within 0.002. A local 0.500 against an echo of 0.501 drops the
     * anchor; an echo of 0.480 keeps it.
     */
    private fun applyPatches(patches: List<StatePatch>, now: Long) {
        _ui.update { s ->
            val cur = s.live ?: return@update s
            var pendProg = s.pendingProgram
            var pendPrev = s.pendingPreview
            patches.forEach { p ->
                if (p is StatePatch.Program && p.scene?.key == pendProg) pendProg = null
                if (p is StatePatch.Preview && p.scene?.key == pendPrev) pendPrev = null
            }
            s.copy(
                live = cur.copy(
                    state = cur.state.apply(patches),
                    streamAt = if (patches.any { it is StatePatch.Stream }) now else cur.streamAt,
                    recordAt = if (patches.any { it is StatePatch.Record }) now else cur.recordAt,
                ),
                pendingProgram = pendProg,
                pendingPreview = pendPrev,
            )
        }
        // solta as âncoras locais que o PC já ecoou (as em arrasto ficam)
        patches.filterIsInstance<StatePatch.Audio>().map { it.channel }.takeIf { it.isNotEmpty() }?.let { rx ->
            _faders.update { f ->
                f.filterKeys { k ->
                    k in dragging || rx.none { ch -> ch.ref.key == k && abs(ch.position - f[k]!!) < 0.002f }
                }
            }
        }
    }

    /**
     * Sent only while connected. Otherwise it returns without sending.
     */
    fun reportLocale() {
        if (_ui.value.connected) conn.send(Message.SetLocale(c.locale()))
    }

    fun setTab(t: Tab) {
        _ui.update { it.copy(tab = t) }
        resubscribe()
    }

    /**
     * Without live caps nothing is sent. Meters stay on except on the DECK tab, and thumbnails are
     * requested only on MESA. For example, with thumbnails supported, tab MESA and captureFps 10,
     * this sends Subscribe(meters, 10); on any other tab fps is 0.
     */
    internal fun resubscribe() {
        val s = _ui.value
        val caps = s.live?.caps ?: return
        val meters = caps.meters && s.tab != Tab.DECK
        val fps = if (caps.thumbnails && s.tab == Tab.MESA) s.live.config.captureFps else 0
        conn.send(Message.Subscribe(meters, fps))
    }

    private fun engineKind(): EngineKind? = _ui.value.live?.engine?.kind

    private fun toast(t: UiText, error: Boolean = false) {
        _events.tryEmit(UiEvent.Toast(t, error))
    }

    /**
     * The deferred is registered before sending, so a reply that arrives at once still finds its
     * entry. Only an Ack returns true. An Error toasts its code, and no reply within 4000 ms
     * toasts a timeout. Both give false.
     */
    private suspend fun run(cmd: Command): Boolean {
        val id = ids.getAndIncrement()
        val d = CompletableDeferred<Message>()
        pending[id] = d
        if (!conn.send(Message.CommandMsg(id, cmd))) {
            pending.remove(id)
            toast(UiText.res(R.string.err_offline), true)
            return false
        }
        val r = withTimeoutOrNull(4000) { d.await() }
        pending.remove(id)
        return when (r) {
            is Message.Ack -> true
            is Message.Error -> {
                toast(errorText(r.code, r.params, engineKind()), true)
                false
            }
            else -> {
                toast(UiText.res(R.string.err_timeout), true)
                false
            }
        }
    }

    /**
     * Fire-and-forget. The caller gets the Job, and any failure surfaces only as a toast from run.
     */
    private fun launchCmd(cmd: Command): Job = viewModelScope.launch { run(cmd) }

    // ── cue/take ──
    fun cut(scene: EngineRef) {
        val s = _ui.value
        // Does nothing when the UI is not operable or the scene is already on program. Otherwise
        // the scene is marked pendingProgram before the command goes out.
        if (!s.operable || s.live?.state?.program?.matches(scene) == true) return
        _ui.update { it.copy(pendingProgram = scene.key) }
        pendingJob?.cancel()
        pendingJob = viewModelScope.launch {
            val ok = run(Command.SetProgramScene(scene))
            if (!ok) {
                _ui.update { it.copy(pendingProgram = null) }
                return@launch
            }
            // espera o patch `program` limpar o pendingProgram; transição em curso estende o prazo
            var deadline = SystemClock.elapsedRealtime() + 1000
            while (_ui.value.pendingProgram == scene.key) {
                val t = SystemClock.elapsedRealtime()
                if (_ui.value.live?.state?.transitioning == true) deadline = t + 1000
                if (t >= deadline) {
                    _ui.update { it.copy(pendingProgram = null) }
                    toast(UiText.res(R.string.err_no_confirm, UiText.Engine(engineKind())), true)
                    break
                }
                delay(50)
            }
        }
    }

    /**
     * Same guard as cut, but there is no single job. Overlapping previews each run their own
     * timer.
     */
    fun preview(scene: EngineRef) {
        val s = _ui.value
        if (!s.operable || s.live?.state?.preview?.matches(scene) == true) return
        _ui.update { it.copy(pendingPreview = scene.key) }
        viewModelScope.launch {
            val ok = run(Command.SetPreviewScene(scene))
            if (!ok) _ui.update { it.copy(pendingPreview = null) }
            // sem confirmação explícita do preview: some quando o patch chega ou em 1,5s
            delay(1500)
            // Clears only if the cue still names this scene, so a newer preview's pending mark
            // survives an older timer.
            _ui.update { if (it.pendingPreview == scene.key) it.copy(pendingPreview = null) else it }
        }
    }

    fun take(fromDeck: Boolean): Job = launchCmd(Command.Transition(fromDeck))
    fun setStudioMode(on: Boolean): Job = launchCmd(Command.SetStudioMode(on))
    /**
     * Sends the opposite of the muted flag passed in.
     */
    fun toggleMute(ch: EngineRef, muted: Boolean): Job = launchCmd(Command.SetMute(ch, !muted))
    fun startStream(): Job = launchCmd(Command.StartStream)
    fun stopStream(): Job = launchCmd(Command.StopStream)
    fun startRecord(): Job = launchCmd(Command.StartRecord)
    fun stopRecord(): Job = launchCmd(Command.StopRecord)
    fun pauseRecord(pause: Boolean): Job =
        launchCmd(if (pause) Command.PauseRecord else Command.ResumeRecord)
    fun sendPassword(pw: String): Job = launchCmd(Command.SetEnginePassword(pw))

    // ── fader ──
    private val dragging = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-channel time of the last immediate volume send. It throttles drag traffic to at most one
     * send per 50 ms per channel.
     */
    internal val lastSent = ConcurrentHashMap<String, Long>()
    private val trailing = ConcurrentHashMap<String, Job>()

    /**
     * The anchor is updated on every call, but the host gets a send only when 50 ms have passed
     * since the last one. For example, a last send at 1000 and a drag at 1020 give 20 < 50, so a
     * trailing job is launched unless one is already active for that channel.
     */
    fun faderDrag(ch: EngineRef, position: Float) {
        val p = position.coerceIn(0f, 1f)
        dragging.add(ch.key)
        _faders.update { it + (ch.key to p) } // âncora local vence o echo
        val now = SystemClock.elapsedRealtime()
        val last = lastSent[ch.key] ?: 0L
        if (now - last >= 50) {
            lastSent[ch.key] = now
            conn.send(Message.CommandMsg(ids.getAndIncrement(), Command.SetVolume(ch, p)))
        } else if (trailing[ch.key]?.isActive != true) {
            // rajada rápida: o valor mais recente nunca fica preso até o release
            trailing[ch.key] = viewModelScope.launch { sendFaderLater(this@MainViewModel, ch, now, last) }
        }
    }

    /**
     * The trailing job is cancelled first so it cannot send after the release value. With no
     * anchor, nothing is sent.
     */
    fun faderRelease(ch: EngineRef) {
        trailing.remove(ch.key)?.cancel()
        dragging.remove(ch.key)
        val p = _faders.value[ch.key] ?: return
        launchCmd(Command.SetVolume(ch, p)) // o valor EXATO do release (a cadência do drag pode ter pulado)
        // solta a âncora após 1s, caso o echo do PC não a tenha soltado antes
        viewModelScope.launch {
            delay(1000)
            // The anchor is kept if a new drag on the same channel began within the second.
            if (ch.key !in dragging) _faders.update { it - ch.key }
        }
    }

    // ── deck ──
    fun deckPress(index: Int) {
        // An index beyond the configured deck does nothing. Missing, NoProgram and NoPreview key
        // states end with an error toast and send nothing.
        val live = _ui.value.live ?: return
        val key = live.config.deck.getOrNull(index) ?: return
        when (val st = DeckLogic.state(key, live)) {
            is DeckLogic.KeyState.Missing -> {
                toast(UiText.res(R.string.toast_missing, st.name, UiText.Engine(live.engine.kind)), true)
                return
            }
            DeckLogic.KeyState.NoProgram -> {
                toast(UiText.res(R.string.toast_sl_studio), true)
                return
            }
            DeckLogic.KeyState.NoPreview -> {
                toast(UiText.res(R.string.toast_no_pvw), true)
                return
            }
            else -> {}
        }
        when (val a = key.action) {
            is DeckAction.SceneCut -> {
                // The bus decides the path: PROGRAM goes through cut, any other target through
                // preview. A scene not found in the state is ignored silently.
                val scene = live.state.scene(a.scene)?.ref ?: return
                if (a.target == Bus.PROGRAM) cut(scene) else preview(scene)
            }
            is DeckAction.Item -> {
                val scene = live.state.scene(a.scene) ?: return
                // Uses the first item whose source matches. Nothing happens if the scene or the
                // item is absent.
                val item = scene.items.firstOrNull { it.source.matches(a.source) } ?: return
                val target = when (a.mode) {
                    ItemMode.TOGGLE -> !item.visible
                    ItemMode.SHOW -> true
                    ItemMode.HIDE -> false
                }
                // Sends only when visibility would change. TOGGLE on a visible item gives false
                // and sends; SHOW on a visible item sends nothing.
                if (target != item.visible) {
                    launchCmd(Command.SetItemVisible(scene.ref, item.source, target))
                }
            }
        }
    }

    // ── config/settings ──
    /** Aplica a nova config de forma otimista em `live.config` e a envia ao PC. */
    fun updateConfig(f: (EngineConfig) -> EngineConfig) {
        // An unchanged config sends nothing and emits no event. The optimistic copy stays in
        // live.config even when the send fails. resubscribe runs last because captureFps may have
        // changed.
        val live = _ui.value.live ?: return
        val new = f(live.config)
        if (new == live.config) return
        _ui.update { it.copy(live = it.live?.copy(config = new)) }
        if (conn.send(Message.UpdateConfig(new))) {
            _events.tryEmit(UiEvent.Saved)
        } else {
            toast(UiText.res(R.string.err_offline), true)
        }
        resubscribe()
    }

    /**
     * Saved is emitted only after the store write returns.
     */
    fun updatePrefs(f: (TabletPrefs) -> TabletPrefs): Job = viewModelScope.launch {
        c.stores.updatePrefs(f)
        _events.tryEmit(UiEvent.Saved)
    }

    fun openSettings(section: SettingsSection?) {
        _ui.update { it.copy(settings = section) }
    }

    /** Emite um toast a partir de um [UiText]. */
    fun toastText(t: UiText) = toast(t)

    /**
     * Saved is emitted after renameHostInStore returns.
     */
    fun renameHost(hostId: String, name: String): Job = viewModelScope.launch {
        renameHostInStore(name, hostId)
        _events.tryEmit(UiEvent.Saved)
    }

    fun forgetHost(hostId: String): Job = viewModelScope.launch {
        // The name is read before forgetting, while the host is still listed, so the toast can
        // show it.
        val name = _ui.value.hosts.firstOrNull { it.hostId == hostId }?.name ?: ""
        c.stores.forget(hostId) // o fluxo do store reconecta (ou desconecta) por conta própria
        toast(UiText.res(R.string.pc_forgotten, name))
    }

    fun sendPasswordFromSettings(pw: String): Job = viewModelScope.launch {
        // Only success is toasted here. run already toasts errors, timeouts and offline sends.
        if (run(Command.SetEnginePassword(pw))) toast(UiText.res(R.string.pc_pw_sent))
    }

    fun switchHost(hostId: String): Job = viewModelScope.launch {
        c.stores.setActive(hostId) // o coletor conecta
    }

    /**
     * The hosts collector reconnects only when the active host changes, so the explicit call
     * re-points the active host itself at its new address.
     */
    fun useDiscovered(h: FoundHost): Job = viewModelScope.launch {
        // Discovery supplies name, address and port. The stored engine is kept when discovery
        // reports none.
        c.stores.updateHost(h.hostId) {
            it.copy(name = h.name, address = h.address, port = h.port, engine = h.engine ?: it.engine)
        }
        c.stores.setActive(h.hostId)
        // first() reads the hosts file after both writes above, so the connect uses the new
        // address.
        connectActive(c.stores.hostsFlow.first())
    }

    /**
     * Reconnects to whatever host the store lists as active right now.
     */
    fun reconnect(): Job = viewModelScope.launch { connectActive(c.stores.hostsFlow.first()) }

    fun forgetActive(): Job = viewModelScope.launch {
        // Does nothing when no host is active.
        _ui.value.activeHostId?.let { c.stores.forget(it) }
    }

    // ── pareamento ──
    fun setPairing(open: Boolean) = _ui.update { it.copy(pairing = open) }

    /**
     * The store write runs on the IO dispatcher, and the resulting hosts file is returned to the
     * caller.
     */
    suspend fun savePaired(h: PairedHost): HostsFile =
        withContext(Dispatchers.IO) { c.stores.savePaired(h) } // o coletor reconecta
}
