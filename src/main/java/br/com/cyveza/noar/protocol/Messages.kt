/*
 * Shared protocol paths, service constants and the JSON settings for messages.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.json.Json

const val WS_PATH = "/v1"
const val INFO_PATH = "/v1/info"
const val PAIR_PATH = "/v1/pair"
const val SERVICE_TYPE = "_noar._tcp"
const val DEFAULT_PORT = 4460
const val PROTOCOL_VERSION = 1

/** JSON configuration for protocol messages. */
val NoArJson = Json {
    // Polymorphic messages name their subclass under a "type" key.
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    // Default values are written, while null properties are omitted entirely.
    encodeDefaults = true
    explicitNulls = false
}

const val THUMB_FRAME: Byte = 0x01
