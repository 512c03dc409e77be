/*
 * Defines the closed set of control commands that serialize as polymorphic messages, each tagged
 * by its SerialName string rather than its Kotlin class name. Scene and source targets travel as
 * EngineRef values. Actions with no arguments are data objects that carry only their tag.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, kotlinx.serialization knows every subtype at compile time.
 * Changing a SerialName string changes the message format, while renaming a class does not.
 */
@Serializable
sealed interface Command {

    @Serializable @SerialName("setPreview")
    data class SetPreviewScene(val scene: EngineRef) : Command

    @Serializable @SerialName("setProgram")
    data class SetProgramScene(val scene: EngineRef) : Command

    /**
     * A transition message without a cut field decodes with cut set to false.
     */
    @Serializable @SerialName("transition")
    data class Transition(val cut: Boolean = false) : Command

    @Serializable @SerialName("setStudioMode")
    data class SetStudioMode(val enabled: Boolean) : Command

    @Serializable @SerialName("setPassword")
    data class SetEnginePassword(val password: String) : Command

    @Serializable @SerialName("startStream")
    data object StartStream : Command

    @Serializable @SerialName("stopStream")
    data object StopStream : Command

    /** Begin recording. */
    @Serializable @SerialName("startRecord")
    data object StartRecord : Command

    @Serializable @SerialName("stopRecord")
    data object StopRecord : Command

    @Serializable @SerialName("pauseRecord")
    data object PauseRecord : Command

    @Serializable @SerialName("resumeRecord")
    data object ResumeRecord : Command

    /** Show / hide an item inside a scene. */
    @Serializable @SerialName("setItem")
    data class SetItemVisible(
        val scene: EngineRef,
        val source: EngineRef,
        val visible: Boolean,
    ) : Command

    /** Set a source's fader to the supplied position. */
    @Serializable @SerialName("setVolume")
    data class SetVolume(val source: EngineRef, val position: Float) : Command

    @Serializable @SerialName("setMute")
    data class SetMute(val source: EngineRef, val muted: Boolean) : Command
}
