package com.github.sollerex.cod3.koog.skills

/** Output format for the skill result. */
enum class OutputFormat {
    /** Default format. */
    DEFAULT,

    /** Structured JSON output. */
    JSON,

    /** Unified diff format. */
    DIFF,

    /** Plain text without formatting. */
    PLAIN,
}
