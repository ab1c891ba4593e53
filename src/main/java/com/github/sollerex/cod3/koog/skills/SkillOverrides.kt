package com.github.sollerex.cod3.koog.skills

/**
 * Describes how a skill modifies the agent's baseline behavior during execution.
 *
 * These overrides are built by [SkillExecutor] when running a skill as a scoped ReAct execution.
 *
 * @property additionalSystemPrompt The skill's resolved system prompt.
 * @property allowedTools Tool names the agent may use.
 * @property deniedTools Tool names explicitly denied.
 * @property maxIterations Override for ReAct loop budget.
 * @property outputFormat How the skill's output should be formatted.
 */
data class SkillOverrides(
    val additionalSystemPrompt: String,
    val allowedTools: Set<String> = emptySet(),
    val deniedTools: Set<String> = emptySet(),
    val maxIterations: Int = 25,
    val outputFormat: OutputFormat = OutputFormat.DEFAULT
)
