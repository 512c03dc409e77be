package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so saved configs missing any key still decode, and an absent deck
 * becomes 24 empty slots.
 */
@Serializable
data class EngineConfig(
    /** Ordered engines of the mesa. */
    val mesa: List<ListEntry> = emptyList(),
    /** Additional engines added to the mixer. */
    val mixer: List<ListEntry> = emptyList(),
    /** User-chosen engines for quick launch. */
    val quick: List<EngineRef> = emptyList(),
    /** Capture rate in frames per second; default 2. */
    val captureFps: Int = 2,
    /** Deck layout: 24 slots, each a button or null = empty.
     *  Absent in older saved configs -> empty deck. */
    val deck: List<DeckButton?> = List(24) { null },
    /** First-run setup flag: set once the quick-setup flow is finished. */
    val quickSetupDone: Boolean = false,
)
