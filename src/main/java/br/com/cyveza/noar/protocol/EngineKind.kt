/*
 * Serializable enum of the two engine kinds that EngineInfo reports in its kind field.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EngineKind { OBS, STREAMLABS }
