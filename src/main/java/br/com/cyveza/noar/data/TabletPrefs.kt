package br.com.cyveza.noar.data

import kotlinx.serialization.Serializable

/**
 * The tablet's own settings. Every field has a default, so an empty store decodes; an empty
 * deviceId is replaced by [Stores.deviceId] on first use.
 */
@Serializable
data class TabletPrefs(
    val deviceId: String = "",
    val haptics: Boolean = true,
    val faderTicks: Boolean = true,
)
