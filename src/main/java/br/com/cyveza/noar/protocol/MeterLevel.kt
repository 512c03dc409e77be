/*
 * Serializable level reading under a key, with RMS and peak lists.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeterLevel(val key: String, val rms: List<Float>, val peak: List<Float>)
