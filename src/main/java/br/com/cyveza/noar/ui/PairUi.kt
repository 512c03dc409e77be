/*
 * Immutable snapshot of the pairing screen state, replaced through copy on each change, with port
 * kept as text.
 */
package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.FoundHost
import br.com.cyveza.noar.protocol.DEFAULT_PORT

data class PairUi(
    val step: PairStep = PairStep.SEARCH,
    val target: FoundHost? = null,
    val address: String = "",
    val port: String = DEFAULT_PORT.toString(),
    val code: String = "",
    val busy: Boolean = false,
    val error: PairError? = null,
    val done: Boolean = false,
)
