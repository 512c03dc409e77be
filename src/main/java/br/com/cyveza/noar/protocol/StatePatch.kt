/*
 * Defines partial state updates as a sealed, serializable hierarchy, each subtype carrying one
 * changed part of the state. kotlinx.serialization writes each subtype's SerialName as its class
 * discriminator, so decoding yields the matching subtype.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Partial state update, one subtype per changed part of the state. */
@Serializable
sealed interface StatePatch {
    @Serializable @SerialName("program") data class Program(val scene: EngineRef?) : StatePatch
    @Serializable @SerialName("preview") data class Preview(val scene: EngineRef?) : StatePatch
    @Serializable @SerialName("studioMode") data class StudioMode(val enabled: Boolean) : StatePatch
    @Serializable @SerialName("transitioning") data class Transitioning(val active: Boolean) : StatePatch
    @Serializable @SerialName("transition") data class Transition(val info: TransitionInfo?) : StatePatch
    @Serializable @SerialName("scenes") data class Scenes(val scenes: List<Scene>) : StatePatch
    /**
     * The wire name is "item", not the class name, so renaming this class leaves the format
     * unchanged.
     */
    @Serializable @SerialName("item") data class ItemVisible(val scene: EngineRef, val itemId: String, val visible: Boolean) : StatePatch
    @Serializable @SerialName("stream") data class Stream(val output: OutputState) : StatePatch
    /**
     * Carries the same OutputState as Stream; only the "record" discriminator tells them apart.
     */
    @Serializable @SerialName("record") data class Record(val output: OutputState) : StatePatch
    @Serializable @SerialName("audio") data class Audio(val channel: AudioChannel) : StatePatch
    /**
     * Holds a whole channel list, while Audio carries one channel.
     */
    @Serializable @SerialName("audioList") data class AudioList(val channels: List<AudioChannel>) : StatePatch
}
