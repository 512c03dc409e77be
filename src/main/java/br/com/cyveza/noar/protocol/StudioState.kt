/*
 * Serializable snapshot of the studio, with lookups that find a scene or audio channel by matching
 * its reference.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** The whole studio state. */
@Serializable
data class StudioState(
    val scenes: List<Scene> = emptyList(),
    val program: EngineRef? = null,
    val preview: EngineRef? = null,
    val studioMode: Boolean = false,
    val transition: TransitionInfo? = null,
    val transitioning: Boolean = false,
    val audio: List<AudioChannel> = emptyList(),
    val stream: OutputState = OutputState(),
    val record: OutputState = OutputState()
) {
    /**
     * Returns null when ref is null or nothing matches; if several match, the first in list order
     * wins.
     */
    fun scene(ref: EngineRef?): Scene? =
        ref?.let { target -> scenes.firstOrNull { it.ref.matches(target) } }

    /**
     * Same first-match rule, but ref cannot be null here.
     */
    fun channel(ref: EngineRef): AudioChannel? = audio.firstOrNull { it.ref.matches(ref) }
}
