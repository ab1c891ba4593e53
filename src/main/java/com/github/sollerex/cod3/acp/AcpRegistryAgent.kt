/*
 * Describes one registry agent; every field has a blank or empty default, so partial entries still
 * construct.
 */
package com.github.sollerex.cod3.acp

data class AcpRegistryAgent(
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val repository: String = "",
    val authors: List<String> = listOf(),
    val license: String = "",
    val distribution: AcpRegistryDistribution = AcpRegistryDistribution(),
    val icon: String = ""
)
