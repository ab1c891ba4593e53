package com.github.sollerex.cod3.koog

import ai.koog.prompt.dsl.prompt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.util.ContextBudget
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Service for compressing conversation history when it grows too large.
 *
 * Features:
 * - LLM-based summarization of older messages
 * - Smart chunking for large histories
 * - Preserves recent messages for context
 * - Structured state snapshot output
 */
@Service(Service.Level.PROJECT)
class HistoryCompressionService(private val project: Project) {

    private val logger = Logger.getInstance(HistoryCompressionService::class.java)

    /**
     * The getter reads settings on every access, so a changed threshold applies on the next call
     * without recreating the service.
     */
    private val compressionThreshold: Int
        get() = PluginSettingsState.getInstance().historyCompressionThreshold

    private val keepRecentMessages: Int
        get() = PluginSettingsState.getInstance().historyKeepRecentMessages

    /**
     * Maximum number of messages to include in a single LLM compression call.
     * For very large histories, we chunk them.
     */
    private val chunkSize: Int
        get() = CHUNK_SIZE

    companion object {
        const val CHUNK_SIZE = 50

        fun getInstance(project: Project): HistoryCompressionService =
            project.getService(HistoryCompressionService::class.java)
    }

    /**
     * Checks if history should be compressed.
     * Uses ContextManager for accurate token-based threshold detection.
     */
    fun shouldCompress(history: List<ChatMessage>): Boolean {
        // Simple count-based check as fallback
        if (history.size > compressionThreshold) {
            return true
        }

        // Token-based check using ContextManager
        val tokenManager = project.getService(ContextManager::class.java)
        return tokenManager.getContextStatus(history).needsCompaction
    }

    /**
     * Estimates total tokens in history.
     */
    fun estimateTotalTokens(history: List<ChatMessage>): Int {
        // Each message adds 10 tokens on top of its text estimate. For example, three messages
        // estimated at 40 tokens each total 150.
        return history.sumOf { msg ->
            ContextBudget.estimateTokensFromText(msg.content) + 10
        }
    }

    /**
     * Gets detailed context status for the history.
     */
    fun getContextStatus(history: List<ChatMessage>): ContextManager.ContextStatus {
        val tokenManager = project.getService(ContextManager::class.java)
        return tokenManager.getContextStatus(history)
    }

    /**
     * Compresses history by summarizing older messages using an LLM.
     *
     * @param history The full conversation history
     * @param onProgress Optional callback for progress updates
     * @return Compressed history with summary + recent messages
     */
    suspend fun compressHistory(
        history: List<ChatMessage>,
        onProgress: ((String) -> Unit)? = null
    ): List<ChatMessage> {
        // The same count and token check as shouldCompress. A history under both, or with nothing
        // older than the kept messages, returns unchanged with no model call.
        if (history.size <= keepRecentMessages || !shouldCompress(history)) {
            return history
        }

        val settings = PluginSettingsState.getInstance()
        val modelDefinition = KoogModelCatalog.resolveEntry(settings.koogModelId)

        // If no client can be built, the history is still shortened, using the fallback summary.
        val streamingClient = try {
            KoogExecutorFactory.createStreamingClient(settings, modelDefinition.provider)
        } catch (e: Exception) {
            logger.warn("Failed to create streaming client for compression", e)
            return fallbackCompression(history)
        }

        // The split point is size minus keepRecentMessages. For example, 60 messages with 10 kept
        // gives 50 to summarize and 10 kept verbatim. A negative setting makes dropLast and
        // takeLast throw, and that happens outside the try below.
        val messagesToCompress = history.dropLast(keepRecentMessages)
        val recentMessages = history.takeLast(keepRecentMessages)

        return try {
            // Chunk if needed
            val summary = if (messagesToCompress.size > chunkSize) {
                // Anything over CHUNK_SIZE is split. For example, 120 messages become chunks of
                // 50, 50 and 20, and then one merge call combines them.
                compressInChunks(messagesToCompress, streamingClient, modelDefinition, onProgress)
            } else {
                compressSingle(messagesToCompress, streamingClient, modelDefinition, onProgress)
            }

            val summaryMessage = ChatMessage(
                role = ChatRole.ASSISTANT,
                content = buildString {
                    appendLine("[Previous conversation compressed]")
                    appendLine()
                    appendLine(summary)
                }
            )

            onProgress?.invoke("Compression complete")
            // The summary goes first and the kept messages follow in their original order, so the
            // newest turns stay at the end.
            listOf(summaryMessage) + recentMessages
        } catch (e: Exception) {
            // A failure in any chunk or in the merge discards all partial summaries, and the
            // result comes from the non-LLM fallback instead.
            logger.warn("History compression failed, using fallback", e)
            fallbackCompression(history)
        }
    }

    /**
     * Compresses a single batch of messages.
     */
    private suspend fun compressSingle(
        messages: List<ChatMessage>,
        streamingClient: KoogStreamingClient,
        modelDefinition: KoogModelCatalog.Entry,
        onProgress: ((String) -> Unit)?
    ): String {
        onProgress?.invoke("Compressing conversation history...")

        val compressionPrompt = buildCompressionPrompt(messages)
        val result = StringBuilder()

        val prompt = prompt("history-compression") {
            system(KoogPromptTemplates.compressionSystemPrompt())
            user(compressionPrompt)
        }

        val request = StreamingRequest(
            prompt = prompt,
            systemPrompt = KoogPromptTemplates.compressionSystemPrompt(),
            history = listOf(ChatMessage(ChatRole.USER, compressionPrompt))
        )

        // collect suspends until the stream ends, so the whole reply is buffered before any
        // extraction happens.
        streamingClient.executeStreaming(request, modelDefinition.model).collect { chunk ->
            result.append(chunk)
        }

        // Extract the state snapshot if wrapped in tags
        val finalSummary = extractStateSnapshot(result.toString()) ?: result.toString()
        return finalSummary
    }

    /**
     * Compresses messages in chunks and then compresses the chunk summaries.
     */
    private suspend fun compressInChunks(
        messages: List<ChatMessage>,
        streamingClient: KoogStreamingClient,
        modelDefinition: KoogModelCatalog.Entry,
        onProgress: ((String) -> Unit)?
    ): String {
        val chunks = messages.chunked(chunkSize)
        val chunkSummaries = mutableListOf<String>()

        chunks.forEachIndexed { index, chunk ->
            onProgress?.invoke("Compressing chunk ${index + 1}/${chunks.size}...")
            // Null progress here means the caller only sees per-chunk and merge messages, not the
            // inner "Compressing..." text.
            val summary = compressSingle(chunk, streamingClient, modelDefinition, null)
            chunkSummaries.add(summary)
        }

        // If only one chunk, return it directly
        if (chunkSummaries.size == 1) {
            return chunkSummaries.first()
        }

        // Otherwise, compress the chunk summaries into a single snapshot
        onProgress?.invoke("Merging ${chunkSummaries.size} chunk summaries...")
        val mergePrompt = buildMergePrompt(chunkSummaries)
        val result = StringBuilder()

        val prompt = prompt("history-compression-merge") {
            system(KoogPromptTemplates.compressionSystemPrompt())
            user(mergePrompt)
        }

        val request = StreamingRequest(
            prompt = prompt,
            systemPrompt = KoogPromptTemplates.compressionSystemPrompt(),
            history = listOf(ChatMessage(ChatRole.USER, mergePrompt))
        )

        streamingClient.executeStreaming(request, modelDefinition.model).collect { chunk ->
            result.append(chunk)
        }

        return extractStateSnapshot(result.toString()) ?: result.toString()
    }

    /**
     * Builds a prompt to merge multiple chunk summaries.
     */
    private fun buildMergePrompt(chunkSummaries: List<String>): String {
        return buildString {
            appendLine("You are given ${chunkSummaries.size} summaries of consecutive conversation segments.")
            appendLine("Merge them into a single coherent state snapshot that preserves all key information.")
            appendLine()

            chunkSummaries.forEachIndexed { index, summary ->
                appendLine("=== SEGMENT ${index + 1} ===")
                appendLine(summary)
                appendLine()
            }

            appendLine("Generate a single <state_snapshot> that combines all segments.")
        }
    }

    /**
     * Builds a prompt for compressing a batch of messages.
     */
    private fun buildCompressionPrompt(messages: List<ChatMessage>): String {
        return buildString {
            appendLine("Please compress the following conversation history into a structured state snapshot.")
            appendLine()
            appendLine("=== CONVERSATION HISTORY ===")
            appendLine()

            messages.forEach { msg ->
                val role = when (msg.role) {
                    ChatRole.USER -> "USER"
                    ChatRole.ASSISTANT -> "ASSISTANT"
                    ChatRole.TOOL -> "TOOL_RESULT"
                    ChatRole.SYSTEM -> "SYSTEM"
                }
                appendLine("[$role]")
                // Truncate very long messages
                val content = msg.content.take(2000)
                appendLine(content)
                if (msg.content.length > 2000) {
                    appendLine("[...truncated...]")
                }
                appendLine()
            }

            appendLine("=== END HISTORY ===")
            appendLine()
            appendLine("Generate a <state_snapshot> that captures all essential information from this conversation.")
        }
    }

    /**
     * Extracts content from <state_snapshot> tags.
     */
    private fun extractStateSnapshot(content: String): String? {
        val startTag = "<state_snapshot>"
        val endTag = "</state_snapshot>"

        val start = content.indexOf(startTag)
        val end = content.indexOf(endTag)

        // The first start tag and the first end tag are used, and the returned text keeps both
        // tags. If the end tag comes before the start tag or either is missing, the result is null
        // and callers use the whole raw reply instead.
        return if (start >= 0 && end > start) {
            content.substring(start, end + endTag.length)
        } else {
            null
        }
    }

    /**
     * Fallback compression when streaming fails.
     * Creates a simple summary without LLM.
     */
    private fun fallbackCompression(history: List<ChatMessage>): List<ChatMessage> {
        val recentMessages = history.takeLast(keepRecentMessages)
        // For example, 60 messages with 10 kept produces the header "Previous 50 messages
        // compressed".
        val oldCount = history.size - keepRecentMessages

        val summary = buildString {
            appendLine("[Previous $oldCount messages compressed]")
            appendLine()
            appendLine("Summary of earlier conversation:")

            // Extract key points from old messages
            val userMessages = history.dropLast(keepRecentMessages)
                .filter { it.role == ChatRole.USER }
                .map { it.content.take(100) }
                .distinct()
                .take(5)

            if (userMessages.isNotEmpty()) {
                appendLine("- User requests included: ${userMessages.joinToString("; ")}")
            }

            val toolMessages = history.dropLast(keepRecentMessages)
                .filter { it.role == ChatRole.TOOL }
            if (toolMessages.isNotEmpty()) {
                appendLine("- ${toolMessages.size} tool operations were performed")
            }
        }

        // The result has the same shape as the LLM path: one assistant summary followed by the
        // recent messages.
        return listOf(ChatMessage(ChatRole.ASSISTANT, summary)) + recentMessages
    }
}
