/*
 * Builds a short chat title from a user message, preferring a streamed model answer and falling
 * back to words taken from the message itself. generateTitle trims the input, runs
 * generateWithModel on an IO coroutine, and switches to fallbackTitle when that returns null or
 * throws. Model output is cleaned by sanitizeTitle, and both paths first strip a leading "@acp"
 * route tag. The callback always runs on the Main dispatcher, except for blank input.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.dsl.prompt

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Service(Service.Level.PROJECT)
class ChatTitleService(private val project: Project) {
    private val logger = Logger.getInstance(ChatTitleService::class.java)
    /**
     * With SupervisorJob, a failed launch does not cancel the scope or any other title request
     * still running.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun generateTitle(userMessage: String, callback: (String?) -> Unit) {
        val normalizedMessage = userMessage.trim()
        // Blank input is answered synchronously on the caller's thread with null, and no coroutine
        // is started.
        if (normalizedMessage.isEmpty()) {
            callback(null)
            return
        }

        scope.launch {
            val title = try {
                // A null result from the model, caused by a timeout or unusable output, also falls
                // back to words from the message.
                generateWithModel(normalizedMessage) ?: fallbackTitle(normalizedMessage)
            } catch (e: Exception) {
                logger.warn("Failed to generate chat title from model; using fallback", e)
                fallbackTitle(normalizedMessage)
            }

            withContext(Dispatchers.Main) { callback(title) }
        }
    }

    private suspend fun generateWithModel(userMessage: String): String? {
        val settings = PluginSettingsState.getInstance()
        val modelEntry = KoogModelCatalog.resolveEntry(settings.koogModelId)
        val streamingClient = KoogExecutorFactory.createStreamingClient(settings, modelEntry.provider)
        // The prompt is capped at 800 characters after the route tag is removed, which bounds
        // request size for long messages.
        val normalizedUserMessage = userMessage.stripRoutePrefix().take(MAX_INPUT_CHARS)

        val request = StreamingRequest(
            prompt = prompt("cod3-chat-title-${UUID.randomUUID()}") {
                system(TITLE_SYSTEM_PROMPT)
                user(normalizedUserMessage)
            },
            systemPrompt = TITLE_SYSTEM_PROMPT,
            history = listOf(
                ChatMessage(
                    role = ChatRole.USER,
                    content = normalizedUserMessage
                )
            )
        )

        val raw = StringBuilder()
        // The block yields true only after the stream finishes. A timeout makes withTimeoutOrNull
        // return null, so any partial chunks are discarded.
        val completed = withTimeoutOrNull(TITLE_TIMEOUT_MS) {
            streamingClient.executeStreaming(request, modelEntry.model).collect { chunk ->
                if (chunk.isNotEmpty()) {
                    raw.append(chunk)
                }
            }
            true
        } == true

        if (!completed) {
            logger.info("Chat title generation timed out after ${TITLE_TIMEOUT_MS}ms")
            return null
        }

        val sanitized = sanitizeTitle(raw.toString())
        if (sanitized == null) {
            logger.info("Chat title generation returned unusable output: ${raw.take(120)}")
        }
        return sanitized
    }

    private fun sanitizeTitle(raw: String): String? {
        val oneLine = raw.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return null

        // For example, "Title: **Fix login bug**." loses "Title: ", then the leading "**", the
        // trailing "**", and the final "." to become "Fix login bug".
        val withoutPrefix = oneLine
            .replace(Regex("^title\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^(?:[\\-\\*]+\\s*|\\d+[.)]\\s+)+"), "")
            .trim()
            .removeSurrounding("\"")
            .removeSurrounding("'")
            .replace(Regex("[`*_#]+"), "")
            .replace(Regex("\\s+"), " ")
            .replace(Regex("[.!?]+$"), "")
            .trim()
            .take(MAX_TITLE_CHARS)
            .trim()

        // A result shorter than 2 characters counts as unusable and returns null.
        return withoutPrefix.takeIf { it.length >= MIN_TITLE_CHARS }
    }

    private fun fallbackTitle(userMessage: String): String {
        val cleaned = userMessage
            .stripRoutePrefix()
            .replace(Regex("```[\\s\\S]*?```"), " ")
            .replace(Regex("`[^`]*`"), " ")
            .replace(Regex("\\[[^\\]]+]\\([^)]+\\)"), " ")
            .replace(Regex("[\\r\\n]+"), " ")
            .replace(Regex("[^\\p{L}\\p{N}\\s._/\\-]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        val tokens = cleaned
            .split(" ")
            .filter { it.isNotBlank() }

        // When nothing survives cleaning, the title is "New Chat".
        if (tokens.isEmpty()) return DEFAULT_TITLE

        return tokens
            .take(MAX_FALLBACK_WORDS)
            .joinToString(" ")
            .take(MAX_TITLE_CHARS)
            .trim()
            .ifBlank { DEFAULT_TITLE }
    }

    // Drops a leading "@acp" route tag and its optional "(...)" argument.
    private fun String.stripRoutePrefix(): String {
        val trimmed = trim()
        if (!trimmed.startsWith("@acp")) return trimmed
        val afterTag = trimmed.removePrefix("@acp").trimStart()
        if (!afterTag.startsWith("(")) return afterTag
        val end = afterTag.indexOf(')')
        // The tag argument is stripped only when it is non-empty and text follows it. A lone
        // "@acp(x)" therefore returns "(x)" unchanged.
        if (end > 1 && end + 1 < afterTag.length) {
            return afterTag.substring(end + 1).trimStart()
        }
        return afterTag
    }

    companion object {
        private const val TITLE_TIMEOUT_MS = 10_000L
        private const val MAX_INPUT_CHARS = 800
        /**
         * This limit matches the 48-character rule in the system prompt and is enforced again on
         * both the model path and the fallback path.
         */
        private const val MAX_TITLE_CHARS = 48
        private const val MAX_FALLBACK_WORDS = 6
        private const val MIN_TITLE_CHARS = 2
        private const val DEFAULT_TITLE = "New Chat"
        private const val TITLE_SYSTEM_PROMPT = """Generate one concise chat title.
Rules:
- 2 to 6 words.
- Max 48 characters.
- No quotes, no markdown, no emojis.
- No trailing punctuation.
- Keep the same language as the user message.
Return only the title."""

        /**
         * The IntelliJ platform keeps one service instance for each project.
         */
        fun getInstance(project: Project): ChatTitleService {
            return project.getService(ChatTitleService::class.java)
        }
    }
}
