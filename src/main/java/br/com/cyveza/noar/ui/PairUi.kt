package br.com.cyveza.noar.ui

import br.com.cyveza.noar.net.FoundHost

/**
 * Port is held as text so the field can be empty while edited.
 */
data class PairUi(
    val step: PairStep = PairStep.SEARCH,
    val target: FoundHost? = null,
    val address: String = "",
    val port: String = "4460",
    val code: String = "",
    val busy: Boolean = false,
    val error: PairError? = null,
    val done: Boolean = false,
)
