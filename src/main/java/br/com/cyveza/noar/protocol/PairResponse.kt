package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Pairing response.
 *
 * @property hostId  host identity.
 * @property hostName human-readable host name.
 * @property token   the device token.
 */
@Serializable
data class PairResponse(val hostId: String, val hostName: String, val token: String)
