/*
 * Serializable enum listing the five states that can be reported for an engine.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EngineState { OFFLINE, CONNECTING, NEEDS_CREDENTIALS, READY, FAILED }
