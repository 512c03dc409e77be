/*
 * Serializable data payload bundling a code with a device's id and name, all strings.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PairRequest(
    val code: String,
    val deviceId: String,
    val deviceName: String,
)
