/*
 * String constants for failure codes; each value is spelled exactly like its constant name.
 */
package br.com.cyveza.noar.protocol

/** Known machine-readable failure codes. */
object FailCode {
    const val VERSION_INCOMPATIBLE = "VERSION_INCOMPATIBLE"

    const val SERVER_DISABLED = "SERVER_DISABLED"

    const val KICKED = "KICKED"
}
