package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.util.ContextBudget
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Context management for Koog agent conversations.
 *
 * Provides:
 * - Context budget monitoring
 * - Tool output truncation to prevent context explosion
 * - Periodic context reminders to prevent drift
 * - Incremental compaction by truncating messages
 */
@Service(Service.Level.PROJECT)
class ContextManager(private val project: Project) {
    private val logger = Logger.getInstance(ContextManager::class.java)

    companion object {
        // Default context limit
        const val DEFAULT_CONTEXT_LIMIT = 120_000

        // Threshold at which to trigger compaction (75% of limit)
        const val COMPACTION_THRESHOLD_PERCENT = 0.75

        // Warning threshold (60% of limit)
        const val WARNING_THRESHOLD_PERCENT = 0.60

        // Max tokens for a single tool output before truncation
        const val MAX_TOOL_OUTPUT_TOKENS = 4_000

        // Max tokens for file content in tool output
        const val MAX_FILE_CONTENT_TOKENS = 8_000

        // Insert reminder every N messages in conversation
        const val REMINDER_INTERVAL = 15

        // Minimum messages before inserting reminders
        const val MIN_MESSAGES_FOR_REMINDERS = 20

        fun getInstance(project: Project): ContextManager {
            return project.getService(ContextManager::class.java)
        }
    }

    /**
     * Context status snapshot for monitoring.
     */
    data class ContextStatus(
        val totalTokens: Int,
        val limitTokens: Int,
        val usagePercent: Double,
        val needsCompaction: Boolean,
        val isWarning: Boolean,
        val messageCount: Int
    ) {
        /**
         * Clamped to zero, so going over the limit never yields a negative value.
         */
        val remainingTokens: Int get() = (limitTokens - totalTokens).coerceAtLeast(0)

        fun formatUsage(): String {
            // The percentage is truncated, so 0.759 shows as 75%.
            val pct = (usagePercent * 100).toInt()
            return "$totalTokens / $limitTokens tokens ($pct%)"
        }
    }

    /**
     * Truncation result with metadata.
     */
    data class TruncationResult(
        val content: String,
        val wasTruncated: Boolean,
        val originalTokens: Int,
        val finalTokens: Int
    )

    /**
     * Get current context status for a conversation.
     */
    fun getContextStatus(messages: List<ChatMessage>, modelId: String? = null): ContextStatus {
        val limit = getContextLimit(modelId)
        val totalTokens = messages.sumOf { estimateMessageTokens(it) }
        /**
         * usagePercent is a fraction, not a percentage, and exceeds 1.0 once over the limit. With
         * a 120,000 limit, warning starts at 72,000 and compaction at 90,000.
         */
        val usagePercent = totalTokens.toDouble() / limit

        return ContextStatus(
            totalTokens = totalTokens,
            limitTokens = limit,
            usagePercent = usagePercent,
            needsCompaction = usagePercent >= COMPACTION_THRESHOLD_PERCENT,
            isWarning = usagePercent >= WARNING_THRESHOLD_PERCENT,
            messageCount = messages.size
        )
    }

    /**
     * Check if compaction is needed based on current context usage.
     */
    fun needsCompaction(messages: List<ChatMessage>, modelId: String? = null): Boolean {
        return getContextStatus(messages, modelId).needsCompaction
    }

    /**
     * Truncate a tool output to fit within token budget.
     * Preserves structure and adds truncation notice.
     */
    fun truncateToolOutput(
        toolName: String,
        output: String,
        maxTokens: Int = MAX_TOOL_OUTPUT_TOKENS
    ): TruncationResult {
        val originalTokens = ContextBudget.estimateTokensFromText(output)

        if (originalTokens <= maxTokens) {
            return TruncationResult(
                content = output,
                wasTruncated = false,
                originalTokens = originalTokens,
                finalTokens = originalTokens
            )
        }

        val truncated = when {
            // File content - truncate with line count info
            toolName in setOf("view_file", "view_many_files") -> {
                truncateFileContent(output, maxTokens)
            }
            // Search results - keep the first matches
            toolName in setOf("grep_search", "glob_search", "codebase_search") -> {
                truncateSearchResults(output, maxTokens)
            }
            // Command output - truncate keeping head and tail
            toolName == "run_command" -> {
                truncateCommandOutput(output, maxTokens)
            }
            // Default - simple truncation with notice
            else -> {
                smartTruncate(output, maxTokens)
            }
        }

        val finalTokens = ContextBudget.estimateTokensFromText(truncated)
        return TruncationResult(
            content = truncated,
            wasTruncated = true,
            originalTokens = originalTokens,
            finalTokens = finalTokens
        )
    }

    /**
     * Inject context reminders into message list to prevent drift.
     * Returns the messages with reminders inserted at appropriate intervals.
     */
    fun injectReminders(
        messages: List<ChatMessage>,
        currentGoal: String? = null
    ): List<ChatMessage> {
        // Conversations with fewer than 20 messages are returned as the same list, with no
        // reminders.
        if (messages.size < MIN_MESSAGES_FOR_REMINDERS) {
            return messages
        }

        val result = mutableListOf<ChatMessage>()
        var messagesSinceReminder = 0

        for ((index, message) in messages.withIndex()) {
            result.add(message)
            messagesSinceReminder++

            // Insert reminder after every REMINDER_INTERVAL messages
            if (messagesSinceReminder >= REMINDER_INTERVAL && index < messages.size - 3) {
                // Only insert after assistant messages (not mid-tool-chain)
                if (message.role == ChatRole.ASSISTANT) {
                    // size - index counts the current message too; the inserted reminder does not
                    // count toward the next interval.
                    result.add(createReminder(currentGoal, messages.size - index))
                    messagesSinceReminder = 0
                }
            }
        }

        return result
    }

    /**
     * Perform incremental compaction by truncating messages, starting from the oldest,
     * until enough tokens are saved.
     */
    fun incrementalCompact(
        messages: List<ChatMessage>,
        targetTokens: Int,
        modelId: String? = null
    ): IncrementalCompactionResult {
        val status = getContextStatus(messages, modelId)
        if (status.totalTokens <= targetTokens) {
            return IncrementalCompactionResult(
                messages = messages,
                compactedCount = 0,
                savedTokens = 0
            )
        }

        // Compact from the oldest messages until enough tokens are saved
        val tokensToSave = status.totalTokens - targetTokens
        var savedTokens = 0
        val compactedMessages = mutableListOf<ChatMessage>()
        var compactedCount = 0

        for (message in messages) {
            // Once the savings target is met, every remaining (newer) message is kept unchanged;
            // messages are walked oldest first.
            if (savedTokens >= tokensToSave) {
                compactedMessages.add(message)
                continue
            }

            // Try to compact this message
            val compacted = compactMessage(message, savedTokens < tokensToSave / 2)
            val originalTokens = estimateMessageTokens(message)
            val newTokens = estimateMessageTokens(compacted)

            // Only messages that actually shrank count toward savedTokens and compactedCount,
            // though every message is still added in its original order.
            if (newTokens < originalTokens) {
                savedTokens += originalTokens - newTokens
                compactedCount++
            }
            compactedMessages.add(compacted)
        }

        return IncrementalCompactionResult(
            messages = compactedMessages,
            compactedCount = compactedCount,
            savedTokens = savedTokens
        )
    }

    // Private helpers

    private fun getContextLimit(modelId: String?): Int {
        val settings = PluginSettingsState.getInstance()
        // A null modelId falls back to the model chosen in plugin settings.
        val model = modelId ?: settings.koogModelId
        return ContextBudget.maxTokensForModel(model, ContextBudget.Provider.KOOG)
    }

    private fun estimateMessageTokens(message: ChatMessage): Int {
        var tokens = ContextBudget.estimateTokensFromText(message.content)
        // Add overhead for message structure
        tokens += 10
        return tokens
    }

    /**
     * Truncate file content preserving beginning and end.
     */
    private fun truncateFileContent(content: String, maxTokens: Int): String {
        val lines = content.lines()
        if (lines.size <= 50) {
            // Small file, truncate by tokens
            return smartTruncate(content, maxTokens)
        }

        // For larger files, show beginning + end with line range
        val targetLines = (maxTokens / 10).coerceIn(20, 200) // ~10 tokens per line avg
        if (lines.size <= targetLines) return smartTruncate(content, maxTokens)
        val headLines = (targetLines * 2) / 3
        val tailLines = targetLines / 3

        val head = lines.take(headLines)
        val tail = lines.takeLast(tailLines)
        val skipped = lines.size - headLines - tailLines

        return buildString {
            head.forEach { appendLine(it) }
            appendLine()
            appendLine("... [$skipped lines truncated] ...")
            appendLine()
            tail.forEach { appendLine(it) }
        }.trimEnd()
    }

    /**
     * Truncate search results keeping the first ones.
     */
    private fun truncateSearchResults(content: String, maxTokens: Int): String {
        val lines = content.lines()
        // Blank lines are dropped before counting, so each non-blank line counts as one result.
        val resultLines = lines.filter { it.isNotBlank() }

        // Estimate how many results we can keep
        val targetResults = (maxTokens / 30).coerceIn(10, 100) // ~30 tokens per result

        // At or under the result cap the original text is returned, even if it is still over
        // maxTokens.
        if (resultLines.size <= targetResults) {
            return content
        }

        val kept = resultLines.take(targetResults)
        val skipped = resultLines.size - targetResults

        return buildString {
            kept.forEach { appendLine(it) }
            appendLine()
            append("... and $skipped more results (truncated)")
        }.trimEnd()
    }

    /**
     * Truncate command output keeping head and tail.
     */
    private fun truncateCommandOutput(content: String, maxTokens: Int): String {
        val lines = content.lines()
        if (lines.size <= 30) {
            return smartTruncate(content, maxTokens)
        }

        // Keep equal parts of head and tail
        val targetLines = (maxTokens / 15).coerceIn(10, 100)
        if (lines.size <= targetLines) return smartTruncate(content, maxTokens)
        val headLines = targetLines / 2
        val tailLines = targetLines / 2

        val head = lines.take(headLines)
        val tail = lines.takeLast(tailLines)
        val skipped = lines.size - headLines - tailLines

        return buildString {
            head.forEach { appendLine(it) }
            appendLine()
            appendLine("... [$skipped lines of output truncated] ...")
            appendLine()
            tail.forEach { appendLine(it) }
        }.trimEnd()
    }

    /**
     * Smart truncation that preserves beginning and end.
     */
    private fun smartTruncate(content: String, maxTokens: Int): String {
        val currentTokens = ContextBudget.estimateTokensFromText(content)
        if (currentTokens <= maxTokens) return content

        // Use ~4 chars per token estimate
        val targetChars = maxTokens * 4
        val halfTarget = targetChars / 2

        val head = content.take(halfTarget)
        val tail = content.takeLast(halfTarget)
        val skipped = content.length - targetChars

        return "$head\n\n... [$skipped characters truncated] ...\n\n$tail"
    }

    /**
     * Create a context reminder message.
     */
    private fun createReminder(goal: String?, messagesRemaining: Int): ChatMessage {
        val goalText = if (goal.isNullOrBlank()) {
            "Stay focused on the user's request."
        } else {
            "Current goal: $goal"
        }

        return ChatMessage(
            role = ChatRole.SYSTEM,
            content = buildString {
                appendLine("[CONTEXT REMINDER]")
                appendLine(goalText)
                appendLine("Messages in conversation: approximately $messagesRemaining more to process.")
                appendLine("Be concise. Avoid repeating information already discussed.")
            }.trimEnd()
        )
    }

    /**
     * Compact a single message.
     */
    private fun compactMessage(message: ChatMessage, aggressive: Boolean): ChatMessage {
        val content = message.content

        // Don't compact user messages
        if (message.role == ChatRole.USER) {
            return message
        }

        // Compact tool outputs
        if (message.role == ChatRole.TOOL) {
            // Tool output is always passed through smartTruncate: 4,000 tokens normally, 2,000
            // when aggressive.
            val maxTokens = if (aggressive) MAX_TOOL_OUTPUT_TOKENS / 2 else MAX_TOOL_OUTPUT_TOKENS
            val truncated = smartTruncate(content, maxTokens)
            return message.copy(content = truncated)
        }

        // Compact long assistant messages
        if (message.role == ChatRole.ASSISTANT) {
            val tokens = ContextBudget.estimateTokensFromText(content)
            // Assistant messages are cut to about 500 tokens only when they exceed 1,000 tokens
            // and the pass is aggressive; system and other roles are returned as is.
            if (tokens > 1000 && aggressive) {
                val truncated = smartTruncate(content, 500)
                return message.copy(content = truncated)
            }
        }

        return message
    }
}
