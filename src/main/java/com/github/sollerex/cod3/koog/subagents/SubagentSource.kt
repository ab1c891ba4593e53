/*
 * Records which agents folder a subagent definition came from.
 */
package com.github.sollerex.cod3.koog.subagents

enum class SubagentSource {
    CURSOR,
    COD3,
}
