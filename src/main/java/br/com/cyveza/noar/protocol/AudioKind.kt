/*
 * Serializable set of five audio source categories used for AudioChannel.kind.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class AudioKind { MIC, DESKTOP, MEDIA, BROWSER, OTHER }
