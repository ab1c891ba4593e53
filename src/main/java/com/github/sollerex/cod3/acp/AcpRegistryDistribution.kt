/*
 * Binaries keyed by string; npx and uvx stay null unless set.
 */
package com.github.sollerex.cod3.acp

data class AcpRegistryDistribution(
    val binary: Map<String, AcpRegistryBinaryDistribution> = mapOf(),
    val npx: AcpRegistryPackageDistribution? = null,
    val uvx: AcpRegistryPackageDistribution? = null
)
