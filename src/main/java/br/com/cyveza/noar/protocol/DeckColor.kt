/*
 * Fixed palette of button colors, serialized by constant name, so renaming a constant changes the
 * encoded form.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class DeckColor {
    GRAPHITE,
    BLUE,
    CYAN,
    AMBER,
    PINK
}
