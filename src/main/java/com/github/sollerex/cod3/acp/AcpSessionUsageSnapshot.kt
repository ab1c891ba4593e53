/*
 * Records tokens used against a limit, with cost amount and currency both optional.
 */
package com.github.sollerex.cod3.acp

data class AcpSessionUsageSnapshot(
    val usedTokens: Long,
    val maxTokens: Long,
    val costAmount: Double? = null,
    val costCurrency: String? = null
)
