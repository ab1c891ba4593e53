/*
 * Flags a reply as plan-like if any one signal appears: a numbered or bulleted line, a planning
 * word in Russian or English, or a confirmation question.
 */
package com.github.sollerex.cod3.toolWindow.chat.util

internal fun looksLikePlanResponse(text: String): Boolean {
    val lower = text.lowercase()
    val hasNumberedList = Regex("""(?m)^\s*\d+\.\s+""").containsMatchIn(text)
    val hasBulletList = Regex("""(?m)^\s*[-•*]\s+""").containsMatchIn(text)
    // Matching is by substring on lowercased text, not whole words, so "first" also matches
    // "firstly".
    val hasPlanKeywords =
        listOf(
            "план", "шаги", "этапы", "задачи",
            "предлагаю", "сделаем", "нужно будет",
            "plan", "steps", "tasks",
            "i'll", "we'll", "let me", "i suggest", "i recommend",
            "first", "then", "finally",
            "todo", "to-do"
        ).any { lower.contains(it) }
    val asksConfirmation =
        listOf(
            "начать?", "делать?", "приступить?", "продолжить?", "выполнить?",
            "shall i", "should i", "want me to", "proceed?", "continue?", "start?"
        ).any { lower.contains(it) }

    return hasNumberedList || hasBulletList || hasPlanKeywords || asksConfirmation
}
