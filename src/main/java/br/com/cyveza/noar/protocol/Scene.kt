package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the payload.
 */
@Serializable
data class Scene(
    val ref: EngineRef,
    /** Cena aninhada: entra oculta na mesa por padrão. */
    val nested: Boolean = false,
    val items: List<SceneItem> = emptyList()
)
