/*
 * Drives pairing with a host. The user picks a discovered host (choose) or enters an address that
 * checkManual probes, then types a six-digit code that pair() sends. Success saves the host with
 * its sealed token. Every state change is a copy into _ui, and pair() needs target already set by
 * one of those two paths.
 */
package br.com.cyveza.noar.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.cyveza.noar.NoArApp
import br.com.cyveza.noar.data.PairedHost
import br.com.cyveza.noar.data.TokenCipher
import br.com.cyveza.noar.net.FoundHost
import br.com.cyveza.noar.net.PairResult
import br.com.cyveza.noar.protocol.Codes
import br.com.cyveza.noar.protocol.DEFAULT_PORT
import br.com.cyveza.noar.protocol.PairRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PairingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws at construction if the Application is not NoArApp.
     */
    private val c = (app as NoArApp).container

    private val _ui = MutableStateFlow(PairUi())
    val ui = _ui.asStateFlow()

    /**
     * Discovery stays collected for 2000 ms after the last subscriber leaves and starts as an
     * empty list.
     */
    val found: StateFlow<List<FoundHost>> =
        c.discovery.hosts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(2000), emptyList())

    fun choose(h: FoundHost) = _ui.update { it.copy(step = PairStep.CODE, target = h, code = "", error = null) }
    fun manual() = _ui.update { it.copy(step = PairStep.MANUAL, error = null) }
    fun back() = _ui.update { it.copy(step = PairStep.SEARCH, code = "", error = null) }

    fun address(v: String) = _ui.update { it.copy(address = v.trim(), error = null) }
    /**
     * Keeps up to five digits, so "80a80" becomes "8080".
     */
    fun port(v: String) = _ui.update { it.copy(port = v.filter(Char::isDigit).take(5), error = null) }
    /**
     * "12-34 56" becomes "123456", and extra digits past six are dropped.
     */
    fun code(v: String) = _ui.update { it.copy(code = v.filter(Char::isDigit).take(6), error = null) }

    fun checkManual() = viewModelScope.launch {
        val s = _ui.value
        // Empty port text falls back to DEFAULT_PORT.
        val port = s.port.toIntOrNull() ?: DEFAULT_PORT
        if (!Regex("^[A-Za-z0-9.:-]+$").matches(s.address)) {
            _ui.update { it.copy(error = PairError.ADDRESS) }
            return@launch
        }
        _ui.update { it.copy(busy = true) }
        // A null result means no usable answer, so step stays MANUAL with an error.
        val info = c.pairing.info(s.address, port)
        _ui.update {
            if (info == null) it.copy(busy = false, error = PairError.UNREACHABLE)
            else it.copy(
                busy = false, step = PairStep.CODE, code = "",
                target = FoundHost(info.hostId, info.hostName, s.address, port, info.engine),
            )
        }
    }

    fun pair() = viewModelScope.launch {
        val s = _ui.value
        val t = s.target ?: return@launch
        // Returns silently without a target or a full code.
        if (s.code.length != 6) return@launch
        _ui.update { it.copy(busy = true, error = null) }

        val deviceId = c.stores.deviceId()
        when (val r = c.pairing.pair(t.address, t.port, PairRequest(s.code, deviceId, c.deviceName()))) {
            is PairResult.Ok -> c.stores.savePaired(
                PairedHost(
                    hostId = r.response.hostId,
                    name = r.response.hostName,
                    address = t.address,
                    port = t.port,
                    engine = t.engine,
                    sealedToken = TokenCipher.seal(r.response.token),
                ),
            )
            is PairResult.Refused -> {
                // Only PAIR_CODE_EXPIRED maps to EXPIRED, and any other refusal counts as a wrong
                // code that is cleared for retyping.
                val error = if (r.code == Codes.PAIR_CODE_EXPIRED) PairError.EXPIRED else PairError.CODE
                _ui.update { it.copy(busy = false, code = "", error = error) }
                return@launch
            }
            PairResult.Unreachable -> {
                _ui.update { it.copy(busy = false, error = PairError.UNREACHABLE) }
                return@launch
            }
        }
        // Reached only after Ok saves the host; it restores all defaults except done.
        _ui.update { PairUi(done = true) }
    }

    fun reset() { _ui.value = PairUi() }
}
