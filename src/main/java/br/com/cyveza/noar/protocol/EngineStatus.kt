/*
 * Serializable engine state plus an optional code, which defaults to null when omitted.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EngineStatus(
    val state: EngineState,
    val code: String? = null,
)
