package br.com.cyveza.noar.ui

import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.StudioState

/** The live world a screen reads: host, engine, state, capabilities. */
data class Live(
    val hostName: String,
    val engine: EngineInfo,
    val status: EngineStatus,
    val caps: Capabilities,
    val state: StudioState,
    val config: EngineConfig,
    val streamAt: Long,
    val recordAt: Long,
)
