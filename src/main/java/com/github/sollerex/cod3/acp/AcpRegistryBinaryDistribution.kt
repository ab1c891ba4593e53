/*
 * Binary launch details: archive, command and arguments, all defaulting to empty.
 */
package com.github.sollerex.cod3.acp

data class AcpRegistryBinaryDistribution(
    val archive: String = "",
    val cmd: String = "",
    val args: List<String> = listOf()
)
