package br.com.cyveza.noar.ui

/**
 * Efeito one-shot emitido para a UI, fora do [UiState].
 */
sealed interface UiEvent {
    /** Mensagem curta; [error] marca a mensagem como falha. */
    data class Toast(val text: UiText, val error: Boolean = false) : UiEvent
    /** Sinaliza que o salvamento terminou. */
    data object Saved : UiEvent
}
