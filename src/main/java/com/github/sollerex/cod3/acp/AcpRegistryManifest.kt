/*
 * Holds a registry manifest's version and agent list, both defaulting empty.
 */
package com.github.sollerex.cod3.acp

data class AcpRegistryManifest(
    val version: String = "",
    val agents: List<AcpRegistryAgent> = emptyList(),
)
