package br.com.cyveza.noar.ui

/**
 * As três abas da navegação: Mesa, Mixer e Deck.
 */
enum class Tab {
    /**
     * Declaration order sets ordinal and compareTo; MESA is UiState's default tab.
     */
    MESA,
    MIXER,
    DECK,
}
