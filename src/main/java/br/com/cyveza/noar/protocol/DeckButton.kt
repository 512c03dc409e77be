/*
 * Serializable button description where only the action is required; an absent label or color
 * decodes to its default.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeckButton(
    val label: String = "",
    val color: DeckColor = DeckColor.GRAPHITE,
    val action: DeckAction
)
