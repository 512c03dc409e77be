/*
 * Serializable enum of five output phases, encoded by constant name.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class OutputPhase { OFF, STARTING, ON, STOPPING, RECONNECTING }
