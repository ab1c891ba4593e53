/*
 * Holds a registry package entry: the package spec, extra launch arguments and environment
 * variables, all empty by default.
 */
package com.github.sollerex.cod3.acp

data class AcpRegistryPackageDistribution(
    val `package`: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
)
