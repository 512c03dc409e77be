/*
 * Serializable enum of three item modes, encoded by constant name.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class ItemMode { TOGGLE, SHOW, HIDE }
