package com.github.sollerex.cod3.koog.skills

/**
 * Records where a skill definition came from.
 */
enum class SkillSource {
    BUILT_IN,
    PROJECT,
    USER,
    AGENT_SPEC,
}
