/*
 * A closed set of advice outcomes: only ShouldThink carries data, a message, while the other three
 * are singletons.
 */
package com.github.sollerex.cod3.koog

sealed class ThinkingAdvice {
    object NotApplicable : ThinkingAdvice()
    object ThinkingUsed : ThinkingAdvice()
    object NoReminder : ThinkingAdvice()
    data class ShouldThink(val message: String) : ThinkingAdvice()
}
