package com.github.sollerex.cod3.koog.skills

/**
 * A complete skill definition with metadata, system prompt, and tool constraints.
 *
 * Each skill represents a focused capability like "commit changes" or "review PR".
 */
data class SkillDefinition(
    val name: String,
    val displayName: String,
    val description: String,
    val systemPrompt: String,
    val allowedTools: Set<String> = emptySet(),   // empty = all tools allowed
    val deniedTools: Set<String> = emptySet(),
    val maxIterations: Int = DEFAULT_MAX_ITERATIONS,
    val parameters: List<SkillParameter> = emptyList(),
    val manualOnly: Boolean = false,              // must be invoked by user
    val outputFormat: OutputFormat = OutputFormat.DEFAULT,
    val source: SkillSource = SkillSource.BUILT_IN,
    val sourcePath: String? = null,               // file path if loaded from disk
    val tags: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Iteration cap for skills that omit maxIterations. TEST and REFACTOR pass 25 explicitly,
         * so changing this affects only skills that rely on the default.
         */
        const val DEFAULT_MAX_ITERATIONS = 25
    }
}
