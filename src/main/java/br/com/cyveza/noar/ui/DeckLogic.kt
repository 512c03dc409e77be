package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StudioState

/**
 * Pure deck mechanics — no UI, no Android. A button's resolved state comes
 * from the live state of the engine, never from local guesswork.
 */
object DeckLogic {

    sealed interface KeyState {
        /** The scene is on the program bus. */
        data object Program : KeyState
        /** The scene is on the preview bus. */
        data object Preview : KeyState
        /** The source is visible. */
        data object Visible : KeyState
        /** Resolved but at rest. */
        data object Idle : KeyState
        /** The engine does not report a program bus, so the scene's
         *  liveness cannot be known. */
        data object NoProgram : KeyState
        /** The engine stages no preview bus. */
        data object NoPreview : KeyState
        /** The object is gone from the current state. */
        data class Missing(val name: String) : KeyState
    }

    /** Resolve a button against the live state. */
    fun state(b: DeckButton, live: Live): KeyState {
        val state = live.state
        return when (val a = b.action) {
            is DeckAction.SceneCut -> {
                // A missing scene is reported before any capability check, using the name the
                // button stored.
                val scene = state.scene(a.scene) ?: return KeyState.Missing(a.scene.name)
                // Capability gates come before the bus match, so without an observable program bus
                // the key shows NoProgram even when the scene is live.
                if (!live.caps.programObservable) KeyState.NoProgram
                else if (a.target == Bus.PREVIEW && !live.caps.previewBus) KeyState.NoPreview
                else when {
                    // Program is tested first, so a scene on both buses shows Program. A null bus
                    // counts as no match.
                    state.program?.matches(scene.ref) == true -> KeyState.Program
                    // A preview value is trusted only when the engine reports a preview bus.
                    live.caps.previewBus && state.preview?.matches(scene.ref) == true ->
                        KeyState.Preview
                    else -> KeyState.Idle
                }
            }
            is DeckAction.Item -> {
                val scene = state.scene(a.scene) ?: return KeyState.Missing(a.scene.name)
                // If a scene holds the same source more than once, the first match decides
                // visibility.
                val item = scene.items.firstOrNull { it.source.matches(a.source) }
                    ?: return KeyState.Missing(a.source.name)
                if (item.visible) KeyState.Visible else KeyState.Idle
            }
        }
    }

    /** The default label: the name of the object the button addresses. */
    fun defaultLabel(b: DeckButton): String = when (val a = b.action) {
        is DeckAction.SceneCut -> a.scene.name
        is DeckAction.Item -> a.source.name
    }
}
