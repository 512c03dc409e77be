package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * A payload without simulated decodes as false, meaning real data.
 */
@Serializable
data class EngineInfo(
    val kind: EngineKind,
    val version: String,
    /** When true, this engine is providing simulated data. */
    val simulated: Boolean = false,
)
