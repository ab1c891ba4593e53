package com.github.sollerex.cod3.koog.skills

/**
 * Supported parameter types for skill invocation.
 */
enum class SkillParameterType {
    /** Free-form text string. */
    STRING,

    /** Path to a file on disk. */
    FILE_PATH,

    /** Boolean flag (`--flag` sets true). */
    BOOLEAN,

    /** Integer number. */
    INTEGER,

    /** One of a fixed set of choices. */
    CHOICE
}
