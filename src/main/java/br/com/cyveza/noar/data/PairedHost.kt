/*
 * Serializable record of one paired host; if the stored JSON has no engine field, it reads as
 * null.
 */
package br.com.cyveza.noar.data

import br.com.cyveza.noar.protocol.EngineKind
import kotlinx.serialization.Serializable

@Serializable
data class PairedHost(
    val hostId: String,
    val name: String,
    val address: String,
    val port: Int,
    val engine: EngineKind? = null,
    val sealedToken: String,
)
