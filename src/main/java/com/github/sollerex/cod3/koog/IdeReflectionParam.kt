/*
 * Pairs a ToolParameterSpec with a Kotlin reflection KParameter.
 */
package com.github.sollerex.cod3.koog

import kotlin.reflect.KParameter

data class IdeReflectionParam(
    val spec: ToolParameterSpec,
    val parameter: KParameter,
)
