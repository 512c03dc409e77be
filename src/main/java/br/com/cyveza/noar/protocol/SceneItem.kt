package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Entrada na árvore de cenas.
 */
@Serializable
data class SceneItem(
    val source: EngineRef,
    val itemId: String,
    val visible: Boolean,
)
