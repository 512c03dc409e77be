/*
 * Serializable host description with a protocol version number; engine is the only nullable field.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HostInfo(
    val hostId: String,
    val hostName: String,
    val engine: EngineKind?,
    val protocolVersion: Int,
)
