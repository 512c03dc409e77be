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

/** Nome amigável do motor, para uso em frases. */
@Composable
fun engineName(kind: EngineKind?): String =
    if (kind == EngineKind.STREAMLABS) stringResource(R.string.engine_streamlabs)
    else stringResource(R.string.engine_obs)

/**
 * Traduz um código de erro estável (mais params, como `name`) para um
 * [UiText] localizável. Códigos desconhecidos viram erro interno.
 */
fun errorText(
    code: String,
    params: Map<String, String>,
    engine: EngineKind?,
): UiText {
    // Engine goes in as a format argument only for messages that name it. BUSY, NO_PREVIEW,
    // TIMEOUT and the fallback take none.
    val e = UiText.Engine(engine)
    // A missing `name` becomes an empty string, so the not-found messages still get both
    // arguments. Keep the order name, engine to match their placeholders.
    val name = params["name"] ?: ""
    // Codes match exactly. An unknown code falls to err_internal instead of throwing.
    return when (code) {
        "WRONG_PASSWORD" -> UiText.res(R.string.err_wrong_password, e)
        "ENGINE_NOT_READY" -> UiText.res(R.string.err_engine_not_ready, e)
        "UNSUPPORTED" -> UiText.res(R.string.err_unsupported, e)
        "BUSY" -> UiText.res(R.string.err_busy)
        "NO_PREVIEW" -> UiText.res(R.string.err_no_preview)
        "TIMEOUT" -> UiText.res(R.string.err_timeout)
        "SCENE_NOT_FOUND" -> UiText.res(R.string.err_scene_not_found, name, e)
        "SOURCE_NOT_FOUND" -> UiText.res(R.string.err_source_not_found, name, e)
        "PROGRAM_UNKNOWN" -> UiText.res(R.string.err_program_unknown, e)
        else -> UiText.res(R.string.err_internal)
    }
}
