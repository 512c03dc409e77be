package br.com.cyveza.noar.net

import br.com.cyveza.noar.protocol.EngineKind

/** A host discovered on the network: who it is, which engine it serves and
 *  where to reach it. */
data class FoundHost(
    val hostId: String,
    val name: String,
    val address: String,
    val port: Int,
    /** The engine the host announced, or null when it announced none. */
    val engine: EngineKind?,
)
