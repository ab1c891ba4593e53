package com.github.sollerex.cod3.koog.skills

/**
 * A structured parameter that a skill accepts at invocation time,
 * e.g. when the user runs `/skill-name --param value`.
 *
 * @property name Parameter name (e.g. "depth", "focus").
 * @property description Human-readable explanation.
 * @property type Parameter data type.
 * @property required Whether the user must supply this parameter.
 * @property default Default value when not supplied.
 */
data class SkillParameter(
    val name: String,
    val description: String,
    val type: SkillParameterType = SkillParameterType.STRING,
    val required: Boolean = false,
    val default: String? = null
)
