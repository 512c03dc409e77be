package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Action a key executes when pressed.
 *
 * Two atomic actions. The `@SerialName` of each subtype is the wire discriminator.
 */
@Serializable
sealed interface DeckAction {

    /**
     * Payloads may omit mode; decoding then falls back to TOGGLE.
     */
    @Serializable
    @SerialName("item")
    data class Item(
        val scene: EngineRef,
        val source: EngineRef,
        val mode: ItemMode = ItemMode.TOGGLE,
    ) : DeckAction

    /**
     * Its wire name is "scene", not the class name; renaming it breaks existing payloads.
     */
    @Serializable
    @SerialName("scene")
    data class SceneCut(
        val scene: EngineRef,
        /** Target bus — Program by default. */
        val target: Bus = Bus.PROGRAM,
    ) : DeckAction
}
