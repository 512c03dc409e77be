/*
 * Serializable pair of an engine reference and its visibility flag.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ListEntry(val ref: EngineRef, val visible: Boolean)
