/*
 * Picks which curve FaderCurve uses to convert between fader positions and decibels.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class FaderScale { CUBIC, IEC }
