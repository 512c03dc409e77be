package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** Per-desktop feature flags. All but [programObservable] are off by default. */
@Serializable
data class Capabilities(
    /**
     * Whether the engine can tell the phone which scene is On Air.
     */
    val programObservable: Boolean = true,
    val previewBus: Boolean = false,   // engine has a preview/cue bus to set
    val studioModeToggle: Boolean = false,
    val thumbnails: Boolean = false,
    val meters: Boolean = false,
    val faderScale: FaderScale = FaderScale.CUBIC,
    val recordPause: Boolean = false,
    val transitionInfo: Boolean = false,
    val dualOutput: Boolean = false,
)
