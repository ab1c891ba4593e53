package com.github.sollerex.cod3.util

/**
 * Detects the user's intent from their message to trigger the correct execution phase.
 *
 * When the user types short continuation words like "давай", "go", "do it", etc.,
 * we want to automatically start the execution phase.
 */
object UserIntentDetector {

    enum class Intent {
        /** User is planning/discussing - stay in planning mode */
        PLANNING,
        /** User wants to start execution of a plan */
        START_EXECUTION,
        /** User wants to stop/cancel current operation */
        STOP,
        /** User typed a regular message - process normally */
        NORMAL
    }

    // Short trigger words that signal "start doing things"
    private val EXECUTION_TRIGGERS_RU = listOf(
        "давай", "погнали", "делай", "начинай", "приступай",
        "вперёд", "вперед", "го", "поехали", "стартуй",
        "запускай", "выполняй", "действуй", "хорошо делай",
        "окей делай", "ок делай", "да делай", "ага делай",
        "можешь делать", "начинай делать", "приступай к работе"
    )

    private val EXECUTION_TRIGGERS_EN = listOf(
        "go", "do it", "start", "proceed", "execute", "run",
        "let's go", "go ahead", "make it", "build it",
        "ok do it", "yes do it", "go for it", "ship it",
        "lgtm", "approved", "continue"
    )

    // Planning mode detection — questions and discussion patterns
    private val PLANNING_PATTERNS = listOf(
        "?", "как лучше", "как сделать", "что думаешь", "какой план",
        "предложи", "расскажи", "объясни", "почему", "зачем",
        "можно ли", "что если", "а если", "как насчёт", "как насчет",
        "how to", "what if", "should i", "should we", "can you explain",
        "what do you think", "what's the plan", "plan for",
        "suggest", "tell me about", "why", "describe"
    )

    // Stop/cancel triggers
    private val STOP_TRIGGERS = listOf(
        "стоп", "stop", "отмена", "cancel", "прекрати",
        "хватит", "abort"
    )

    // Confirmation words that trigger execution after a plan
    private val CONFIRMATION_SHORT = listOf(
        "да", "yes", "ок", "ok", "okay", "ага", "угу",
        "ладно", "хорошо", "отлично", "супер", "класс",
        "круто", "давай", "go", "yep", "yup", "sure",
        "fine", "agreed", "lgtm"
    )

    /**
     * Detect the user's intent from their message.
     *
     * @param message The user's message text
     * @param hasPreviousPlan Whether the assistant produced a plan in the previous message
     * @return Detected intent
     */
    fun detect(message: String, hasPreviousPlan: Boolean = false): Intent {
        val text = message.trim()
        val msg = text.lowercase()

        if (msg.isBlank()) return Intent.NORMAL

        // Check stop first
        if (STOP_TRIGGERS.any { msg == it || msg.startsWith("$it ") }) {
            return Intent.STOP
        }

        // If message is very short (< 60 chars), check for execution triggers
        if (text.length < 60) {
            // Explicit execution triggers
            if (EXECUTION_TRIGGERS_RU.any { containsTrigger(msg, it) }) {
                return Intent.START_EXECUTION
            }
            if (EXECUTION_TRIGGERS_EN.any { containsTrigger(msg, it) }) {
                return Intent.START_EXECUTION
            }

            // After a plan, short confirmations trigger execution
            if (hasPreviousPlan && isShortConfirmation(msg)) {
                return Intent.START_EXECUTION
            }
        }

        // Check for planning/discussion patterns
        if (PLANNING_PATTERNS.any { msg.contains(it) }) {
            return Intent.PLANNING
        }

        return Intent.NORMAL
    }

    /**
     * Check if the message is a short confirmation like "да", "ок", "go"
     */
    private fun isShortConfirmation(msg: String): Boolean {
        // Only treat as confirmation if the message is short AND matches a confirmation
        return msg.length < 20 && CONFIRMATION_SHORT.any {
            msg == it || msg.startsWith("$it ") || msg.startsWith("$it,")
        }
    }

    /**
     * Check if the trigger occurs in the message as whole word(s), not inside a longer word.
     */
    private fun containsTrigger(msg: String, trigger: String): Boolean =
        Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(trigger) + "(?![\\p{L}\\p{N}])").containsMatchIn(msg)

    /**
     * Extract the actual task from a message that includes an execution trigger.
     *
     * Examples:
     * - "go fix the bug" -> "fix the bug"
     * - "давай исправь ошибку" -> "исправь ошибку"
     * - "do it" -> null (no specific task, use plan from context)
     */
    fun extractTaskAfterTrigger(message: String): String? {
        val trimmed = message.trim()
        val msg = trimmed.lowercase()

        // Find which trigger is present and extract what comes after it
        val allTriggers = EXECUTION_TRIGGERS_RU + EXECUTION_TRIGGERS_EN
        // Longest triggers are tried first so "go ahead fix the bug" yields "fix the bug" rather
        // than "ahead fix the bug".
        for (trigger in allTriggers.sortedByDescending { it.length }) {
            // The index found in the lowercased copy is applied to the trimmed original so the
            // task keeps its case; this relies on lowercasing keeping the length.
            val idx = msg.indexOf(trigger)
            if (idx >= 0) {
                val afterTrigger = trimmed.substring(idx + trigger.length).trim()
                // Return a remainder longer than 5 chars (strip leading punctuation)
                val cleaned = afterTrigger.trimStart(',', '.', '!', ' ')
                // A remainder of five chars or fewer is not returned; the loop moves on to shorter
                // triggers and ends with null.
                if (cleaned.length > 5) {
                    return cleaned
                }
            }
        }

        return null
    }

    /**
     * Check if the message is a pure confirmation with no additional task context.
     * Examples: "да", "ок", "давай", "go", "yes"
     * NOT: "давай исправь ошибку в файле"
     */
    fun isPureConfirmation(message: String): Boolean {
        val msg = message.lowercase().trim()
        // Only exact matches after trimming and lowercasing count, so any extra word makes the
        // result false.
        return msg.length < 30 && (
            CONFIRMATION_SHORT.any { msg == it } ||
            EXECUTION_TRIGGERS_RU.any { msg == it } ||
            EXECUTION_TRIGGERS_EN.any { msg == it }
        )
    }
}
