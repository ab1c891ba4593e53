package com.github.sollerex.cod3.koog.subagents

import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.skills.SkillOverrides

/**
 * Definition of a subagent: its prompt, tool restrictions and iteration limit.
 */
data class SubagentDefinition(
  val name: String,
  val displayName: String,
  val description: String,
  val systemPrompt: String,
  val modelId: String? = null,
  val allowedTools: Set<String> = emptySet(),
  val deniedTools: Set<String> = emptySet(),
  val maxIterations: Int = DEFAULT_MAX_ITERATIONS,
  val source: SubagentSource,
  val sourcePath: String,
) {
  /**
   * Convert to [SkillOverrides], adding the built-in denied tools.
   */
  fun toSkillOverrides(): SkillOverrides = SkillOverrides(
    additionalSystemPrompt = systemPrompt,
    allowedTools = allowedTools,
    deniedTools = deniedTools + BUILT_IN_DENIED_TOOLS,
    maxIterations = maxIterations,
  )

  /**
   * Determine the default execution mode based on allowed tools.
   * If every allowed tool is a plan-mode tool, default to PLAN mode.
   */
  fun defaultExecutionMode(): AgentExecutionMode = when {
    // The emptiness check is needed because all() is true on an empty set, so a subagent with no
    // allowed tools would otherwise default to PLAN. Names are compared case-insensitively, so
    // "Read_File" matches "read_file".
    allowedTools.isNotEmpty() && allowedTools.all { tool ->
      AgentExecutionMode.PLAN_MODE_ALLOWED_TOOLS
        .map { it.lowercase() }
        .contains(tool.lowercase())
    } -> AgentExecutionMode.PLAN
    else -> AgentExecutionMode.AUTO
  }

  /**
   * toSkillOverrides always appends BUILT_IN_DENIED_TOOLS, so a definition's own deniedTools
   * cannot re-enable invoke_subagent.
   */
  companion object {
    const val DEFAULT_MAX_ITERATIONS = 20

    /** Tools always denied for subagents. */
    val BUILT_IN_DENIED_TOOLS: Set<String> = setOf("invoke_subagent")
  }
}
