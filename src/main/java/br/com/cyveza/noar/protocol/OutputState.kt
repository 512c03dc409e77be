package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Defaults describe idle output: OFF, zero elapsed, unpaused, hence not active.
 */
@Serializable
public data class OutputState(
    val phase: OutputPhase = OutputPhase.OFF,
    val elapsedMs: Long = 0L,
    val paused: Boolean = false,
) {
    /** A saída está ativa (inclui o período de reconexão). */
    public val active: Boolean get() = phase == OutputPhase.ON || phase == OutputPhase.RECONNECTING
}
