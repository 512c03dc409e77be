/*
 * Serializable data payload holding a single string code, with value equality from the data class.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PairError(val code: String)
