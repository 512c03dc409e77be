package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * A reference to an engine object. Matching prefers [id] and falls back to [name] when an id is missing.
 */
@Serializable
data class EngineRef(
    val id: String? = null,
    val name: String,
) {
    /**
     * The prefix keeps a name-only key apart from an id equal to that name.
     */
    val key: String get() = id ?: "name:$name"

    /** True if [other] refers to the same engine object: matching ids, or — if either id is missing — matching names. */
    fun matches(other: EngineRef?): Boolean {
        if (other == null) return false
        val a = id
        val b = other.id
        // Names decide whenever either side lacks an id, even if one has it.
        return if (a != null && b != null) a == b else name == other.name
    }
}
