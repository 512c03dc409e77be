/*
 * Serializable record of the paired hosts and the optional id of the active host.
 */
package br.com.cyveza.noar.data

import kotlinx.serialization.Serializable

@Serializable
data class HostsFile(
    val hosts: List<PairedHost> = emptyList(),
    val activeHostId: String? = null,
)
