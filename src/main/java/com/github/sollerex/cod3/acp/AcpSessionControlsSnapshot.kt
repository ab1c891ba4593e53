/*
 * Bundles optional mode and model selectors with any config-option selectors for one session.
 */
package com.github.sollerex.cod3.acp

data class AcpSessionControlsSnapshot(
    val mode: AcpSessionSelectControl? = null,
    val model: AcpSessionSelectControl? = null,
    val configOptions: List<AcpSessionSelectControl> = emptyList()
)
