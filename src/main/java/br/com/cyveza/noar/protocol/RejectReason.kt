package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the wire value.
 */
@Serializable
enum class RejectReason {
    /** Celular ainda não emparelhado. */
    NOT_PAIRED,
    VERSION
}
