/*
 * Serializable enum with exactly two buses, PROGRAM and PREVIEW.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class Bus { PROGRAM, PREVIEW }
