/*
 * Defines every protocol message as a subtype of one sealed interface, so kotlinx.serialization
 * can encode and decode them polymorphically. Each subtype is told apart on the wire by its
 * SerialName, not by its Kotlin class name, so a class can be renamed without changing the
 * payload, but changing a SerialName does change it. Several message types reuse the same payload
 * types, such as EngineConfig and Capabilities.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mensagens do protocolo. Cada tipo é identificado no payload pelo seu [SerialName].
 */
@Serializable
sealed interface Message {

    /**
     * Every field without a default is required, so decoding a payload that lacks one of them
     * fails.
     */
    @Serializable
    @SerialName("hello")
    data class Hello(
        val protocolVersion: Int,
        val deviceId: String,
        val deviceName: String,
        val proof: String,
        /** Opcional; ausente no payload vira `null`. */
        val locale: String? = null,
    ) : Message

    @Serializable
    @SerialName("challenge")
    data class Challenge(val nonce: String) : Message

    /**
     * Bundles host identity with the engine, status, capabilities, state and config objects that
     * later arrive separately in the change messages.
     */
    @Serializable
    @SerialName("welcome")
    data class Welcome(
        val hostId: String,
        val hostName: String,
        val hostVersion: String,
        val engine: EngineInfo,
        val status: EngineStatus,
        val capabilities: Capabilities,
        val state: StudioState,
        val config: EngineConfig,
    ) : Message

    @Serializable
    @SerialName("rejected")
    data class Rejected(val reason: RejectReason) : Message

    /**
     * Ping and Pong have the same shape, a single Long, so only the discriminator tells them
     * apart.
     */
    @Serializable
    @SerialName("ping")
    data class Ping(val t: Long) : Message
    @Serializable
    @SerialName("pong")
    data class Pong(val t: Long) : Message

    /**
     * No default values and no range check here, so thumbnailsFps is decoded as any Int the
     * payload holds.
     */
    @Serializable
    @SerialName("subscribe")
    data class Subscribe(val meters: Boolean, val thumbnailsFps: Int) : Message

    /**
     * The Long id is the same type that Ack and Error carry.
     */
    @Serializable
    @SerialName("command")
    data class CommandMsg(val id: Long, val command: Command) : Message

    @Serializable
    @SerialName("locale")
    data class SetLocale(val locale: String) : Message

    @Serializable
    @SerialName("ack")
    data class Ack(val id: Long) : Message

    /** [params] é opcional; ausente no payload vira mapa vazio. */
    @Serializable
    @SerialName("error")
    data class Error(val id: Long, val code: String, val params: Map<String, String> = emptyMap()) : Message

    /** [params] é opcional; ausente no payload vira mapa vazio. */
    @Serializable
    @SerialName("notice")
    data class Notice(val code: String, val params: Map<String, String> = emptyMap()) : Message

    @Serializable
    @SerialName("patch")
    data class Patch(val patches: List<StatePatch>) : Message

    @Serializable
    @SerialName("meters")
    data class Meters(val levels: List<MeterLevel>) : Message

    @Serializable
    @SerialName("status")
    data class StatusChanged(val status: EngineStatus) : Message

    @Serializable
    @SerialName("config")
    data class ConfigChanged(val config: EngineConfig) : Message

    /**
     * Carries everything Welcome does except the host fields and status.
     */
    @Serializable
    @SerialName("engine")
    data class EngineChanged(
        val engine: EngineInfo,
        val capabilities: Capabilities,
        val state: StudioState,
        val config: EngineConfig,
    ) : Message

    @Serializable
    @SerialName("capabilities")
    data class CapabilitiesChanged(val capabilities: Capabilities) : Message

    /** Mesma forma de [ConfigChanged], mas com discriminador próprio (`"updateConfig"`). */
    @Serializable
    @SerialName("updateConfig")
    data class UpdateConfig(val config: EngineConfig) : Message
}
