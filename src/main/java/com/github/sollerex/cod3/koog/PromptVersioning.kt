package com.github.sollerex.cod3.koog

/**
 * Versioned prompt management for the koog agent.
 */
object PromptVersioning {

    /** Current prompt version. */
    const val VERSION = "2.0.0"

    /** Version history. */
    private val CHANGELOG = listOf(
        "2.0.0 - Unified provider config, skills system, FIM multi-provider",
        "1.1.0 - Agent tools split, context compression, doom loop detection",
        "1.0.0 - Initial koog agent prompt with streaming support"
    )

    fun currentVersion(): String = VERSION

    /**
     * Entries run newest first, and the first entry carries the same version as VERSION.
     */
    fun changelog(): List<String> = CHANGELOG

    /** Returns the prompt version as a bracketed tag. */
    fun versionComment(): String = "[cod3-prompt-v$VERSION]"
}
