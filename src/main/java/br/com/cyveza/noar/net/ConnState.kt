/*
 * Sealed set of connection states; Reconnecting carries an attempt count and two Long times, and
 * Failed carries a RejectReason.
 */
package br.com.cyveza.noar.net

import br.com.cyveza.noar.protocol.RejectReason

sealed interface ConnState {
    data object Idle : ConnState
    data object Connecting : ConnState
    data object Connected : ConnState
    data class Reconnecting(val attempt: Int, val nextAt: Long, val since: Long) : ConnState
    data class Failed(val reason: RejectReason) : ConnState
}
