package com.github.sollerex.cod3.koog

/**
 * Enforces thinking behavior by nudging the LLM to use the `thinking` tool
 * before making destructive file edits or running commands.
 *
 * Tracks the last time a `thinking` tool was executed.
 * If an edit_file/multi_edit_file/write_file/run_command is attempted without
 * a recent `thinking` call, returns a gentle reminder.
 */
class ThinkingEnforcer {

    /**
     * Starts at 0 so that, before any thinking call, the elapsed time is far beyond the window and
     * no call counts as recent.
     */
    private var lastThinkingTimestamp: Long = 0L
    /**
     * Starts at 0 so the first reminder is never held back by the cooldown.
     */
    private var lastReminderTimestamp: Long = 0L
    private var thinkingCount: Int = 0
    private var editWithoutThinkingCount: Int = 0
    /**
     * Holds distinct paths in order. It is cleared only after a multi-file reminder or reset, not
     * by thinking.
     */
    private val recentEditPaths = mutableListOf<String>()

    companion object {
        /** Tool names that represent destructive/file-modifying actions. */
        val DESTRUCTIVE_TOOLS: Set<String> = setOf(
            "edit_file",
            "multi_edit_file",
            "write_file",
            "run_command"
        )

        /**
         * Extra tool names that are treated as destructive.
         * When a tool name matches any of these (case-insensitive), it is treated as destructive.
         */
        val EXTRA_TRIGGER_PATTERNS: MutableSet<String> = mutableSetOf()

        /** Tool names specifically for file editing (touches the multi-file set). */
        val MULTI_FILE_EDIT_TOOLS: Set<String> = setOf("edit_file", "multi_edit_file", "write_file")

        // ── Timing constants ──
        //
        // Grace period: If a `thinking` tool ran within this many milliseconds
        // before the destructive call, we consider it "recent" and skip the nudge.
        private const val THINKING_WINDOW_MS = 30_000L // 30 seconds

        // Reminder cooldown: After we send a reminder, wait at least this long
        // before sending another one.
        private const val REMINDER_COOLDOWN_MS = 120_000L // 2 minutes

        // After this many destructive calls *without* a preceding thinking call,
        // send a reminder (subject to the cooldown).
        private const val REMINDER_THRESHOLD = 5

        // After this many different file paths have been edited,
        // suggest planning/thinking before more edits.
        private const val MULTI_FILE_THRESHOLD = 3
    }

    /**
     * Record that the `thinking` tool was just called.
     * Call this at the start/end of thinking tool execution to protect from nudges.
     */
    fun recordThinking() {
        lastThinkingTimestamp = System.currentTimeMillis()
        thinkingCount++
    }

    /**
     * Check whether the LLM should be nudged to use `thinking` before this tool call.
     *
     * @param toolName The tool about to be called.
     * @param filePath Optional file path for file-editing tools (used for multi-file tracking).
     * @return A [ThinkingAdvice] with whether a nudge is generated and its content.
     */
    fun checkAndAdvise(toolName: String, filePath: String? = null): ThinkingAdvice {
        val lowerTool = toolName.lowercase()
        val allTriggers = DESTRUCTIVE_TOOLS + EXTRA_TRIGGER_PATTERNS
        // Matching is case-insensitive on both sides, and extra patterns added at runtime are
        // picked up on the next call.
        val isDestructive = lowerTool in allTriggers.map { it.lowercase() }

        if (!isDestructive) return ThinkingAdvice.NotApplicable

        // Track multi-file editing patterns
        if (filePath != null && lowerTool in MULTI_FILE_EDIT_TOOLS.map { it.lowercase() }) {
            if (filePath !in recentEditPaths) {
                recentEditPaths.add(filePath)
            }
        }

        // Check if thinking was recently used
        val now = System.currentTimeMillis()
        val timeSinceThinking = now - lastThinkingTimestamp

        // The bound is strict, so a gap of exactly 30,000 ms is not recent.
        val hasRecentThinking = timeSinceThinking < THINKING_WINDOW_MS
        if (hasRecentThinking) {
            // The LLM is thinking before acting; no nudge needed
            return ThinkingAdvice.ThinkingUsed
        }

        // Thinking does not reset this counter. Only a general reminder or reset clears it.
        editWithoutThinkingCount++
        val shouldRemind =
            // Suggest planning when editing multiple files without a plan
            if (recentEditPaths.size >= MULTI_FILE_THRESHOLD && timeSinceThinking >= THINKING_WINDOW_MS) {
                val timeSinceReminder = now - lastReminderTimestamp
                if (timeSinceReminder >= REMINDER_COOLDOWN_MS) {
                    lastReminderTimestamp = now
                    recentEditPaths.clear() // Reset after suggesting
                    return ThinkingAdvice.ShouldThink(
                        message = "You are editing 3+ files. Consider using the `thinking` tool to plan your approach first."
                    )
                }
                false
            } else if (editWithoutThinkingCount < REMINDER_THRESHOLD) {
                false
            } else {
                // Check cooldown to avoid spamming
                val timeSinceReminder = now - lastReminderTimestamp
                if (timeSinceReminder >= REMINDER_COOLDOWN_MS) {
                    lastReminderTimestamp = now
                    // During the cooldown the count keeps growing, so the first call after the
                    // cooldown ends reminds at once.
                    editWithoutThinkingCount = 0
                    return ThinkingAdvice.ShouldThink(
                        message = "Consider using the `thinking` tool before making changes to organize your reasoning and reduce errors."
                    )
                }
                false
            }

        return ThinkingAdvice.NoReminder
    }

    /**
     * Reset all counters (e.g., on new conversation).
     */
    fun reset() {
        lastThinkingTimestamp = 0L
        lastReminderTimestamp = 0L
        thinkingCount = 0
        editWithoutThinkingCount = 0
        recentEditPaths.clear()
    }

    /**
     * Returns current statistics for diagnostics.
     */
    fun getStats(): ThinkingStats = ThinkingStats(
        thinkingCount = thinkingCount,
        editsWithoutThinking = editWithoutThinkingCount
    )
}
