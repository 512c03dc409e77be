/*
 * Serializable data record holding a name and an integer duration in milliseconds.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes both properties under their Kotlin names, and both are required
 * when decoding.
 */
@Serializable
data class TransitionInfo(
    val name: String,
    val durationMs: Int,
)
