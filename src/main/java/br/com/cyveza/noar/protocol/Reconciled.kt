package br.com.cyveza.noar.protocol

/**
 * An EngineConfig together with the scene and source refs that were newly
 * created for it.
 */
data class Reconciled(
    val config: EngineConfig,
    val newScenes: List<EngineRef>,
    val newSources: List<EngineRef>,
)
