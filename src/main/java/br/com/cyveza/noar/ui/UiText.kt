package br.com.cyveza.noar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.EngineKind

/**
 * Texto da UI, resolvido em composição.
 */
sealed interface UiText {
    /** Texto já pronto. */
    data class Raw(val text: String) : UiText
    /** Texto de recurso; argumentos [UiText] também são resolvidos. */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText
    /** Nome do app. */
    data object Brand : UiText
    /** Nome da engine. */
    data class Engine(val kind: EngineKind?) : UiText

    /**
     * Callable only during composition, because stringResource reads the current resources; UiText
     * arguments inside Res are resolved first, recursively.
     */
    @Composable
    fun resolve(): String = when (this) {
        is Raw -> text
        Brand -> stringResource(R.string.app_name)
        is Engine -> engineName(kind)
        is Res -> stringResource(id, *args.map { if (it is UiText) it.resolve() else it }.toTypedArray())
    }

    companion object {
        /**
         * Copying the vararg array into a list gives Res structural equality.
         */
        fun res(id: Int, vararg args: Any): UiText = Res(id, args.toList())
    }
}
