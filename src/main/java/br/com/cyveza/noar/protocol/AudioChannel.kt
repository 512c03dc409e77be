/*
 * Serializable record of one channel's engine reference, kind, position and mute flag.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AudioChannel(
    val ref: EngineRef,
    val kind: AudioKind,
    val position: Float,
    val muted: Boolean,
)
