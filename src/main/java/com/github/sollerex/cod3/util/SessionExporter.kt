/*
 * Turns a chat session (its messages, optional agent workflow records and metadata) into one
 * string in Markdown, JSON or plain text, and builds a matching filename. export is the single
 * entry point and hands off to one builder per format. Each builder appends lines to a
 * StringBuilder and returns the result. The JSON builder writes its output by hand and relies on
 * jsonString for escaping. The object keeps no fields, so calls share no state and may come in any
 * order.
 */
package com.github.sollerex.cod3.util

import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object SessionExporter {

    enum class Format {
        MARKDOWN,
        JSON,
        TEXT
    }

    /**
     * createdAt defaults to the moment this metadata is built. It feeds the JSON createdAt field
     * and the filename timestamp, while the Markdown header shows the export time instead.
     */
    data class SessionMetadata(
        val title: String = "Chat Session",
        val createdAt: Long = System.currentTimeMillis(),
        val modelId: String? = null,
        val agentMode: String? = null,
        val projectName: String? = null
    )

    /**
     * Only Markdown lists the workflows' tool calls. JSON reports just their count, and TEXT
     * ignores workflows entirely.
     */
    fun export(
        messages: List<ChatMessage>,
        workflows: List<AgentWorkflowHistory> = emptyList(),
        metadata: SessionMetadata = SessionMetadata(),
        format: Format = Format.MARKDOWN
    ): String {
        return when (format) {
            Format.MARKDOWN -> exportToMarkdown(messages, workflows, metadata)
            Format.JSON -> exportToJson(messages, workflows, metadata)
            Format.TEXT -> exportToText(messages, metadata)
        }
    }

    private fun exportToMarkdown(
        messages: List<ChatMessage>,
        workflows: List<AgentWorkflowHistory>,
        metadata: SessionMetadata
    ): String = buildString {
        // Times are rendered in the JVM's default time zone, so the same session exported in
        // different zones shows different clock times.
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

        appendLine("# ${metadata.title}")
        appendLine()
        appendLine("**Exported**: ${dateFormatter.format(Instant.now())}")
        metadata.projectName?.let { appendLine("**Project**: $it") }
        metadata.modelId?.let { appendLine("**Model**: $it") }
        metadata.agentMode?.let { appendLine("**Mode**: $it") }
        appendLine("**Messages**: ${messages.size}")
        appendLine()
        appendLine("---")
        appendLine()

        // Headings number messages from 1, so the first message is labelled "#1".
        messages.forEachIndexed { index, message ->
            val roleEmoji = when (message.role) {
                ChatRole.USER -> "\uD83D\uDC64"
                ChatRole.ASSISTANT -> "\uD83E\uDD16"
                ChatRole.TOOL -> "\uD83D\uDD27"
                ChatRole.SYSTEM -> "\u2699\uFE0F"
            }

            appendLine("## $roleEmoji ${message.role.name} (#${index + 1})")
            appendLine()

            if (message.attachments.isNotEmpty()) {
                appendLine("**Attachments**:")
                message.attachments.forEach { attachment ->
                    appendLine("- \uD83D\uDCCE ${attachment.title}")
                    // A preview appears only when content exceeds 200 characters. It shows the
                    // first 200 characters followed by an ellipsis, and shorter attachments show
                    // their title alone.
                    if (attachment.content.length > 200) {
                        appendLine("  ```")
                        appendLine("  ${attachment.content.take(200)}...")
                        appendLine("  ```")
                    }
                }
                appendLine()
            }

            // Content is written unescaped, so any Markdown inside a message renders as part of
            // the document.
            appendLine(message.content)
            appendLine()
            appendLine("---")
            appendLine()
        }

        if (workflows.isNotEmpty()) {
            appendLine("## \uD83D\uDD27 Tool Calls Summary")
            appendLine()
            workflows.forEachIndexed { index, workflow ->
                appendLine("### Workflow ${index + 1}")
                appendLine("- **Started**: ${dateFormatter.format(Instant.ofEpochMilli(workflow.startedAt))}")
                appendLine("- **Tools used**: ${workflow.toolCalls.size}")
                appendLine("- **Finished**: ${workflow.finished}")
                appendLine()

                workflow.toolCalls.forEach { toolCall ->
                    appendLine("- `${toolCall.name}`: ${toolCall.statusText ?: "executed"}")
                }
                appendLine()
            }
        }
    }

    private fun exportToJson(
        messages: List<ChatMessage>,
        workflows: List<AgentWorkflowHistory>,
        metadata: SessionMetadata
    ): String = buildString {
        appendLine("{")
        appendLine("  \"metadata\": {")
        appendLine("    \"title\": ${jsonString(metadata.title)},")
        appendLine("    \"createdAt\": ${metadata.createdAt},")
        appendLine("    \"modelId\": ${jsonStringOrNull(metadata.modelId)},")
        appendLine("    \"agentMode\": ${jsonStringOrNull(metadata.agentMode)},")
        appendLine("    \"projectName\": ${jsonStringOrNull(metadata.projectName)}")
        appendLine("  },")
        appendLine("  \"messages\": [")

        // A comma is added only when the index is below the last index, so no element ends with a
        // trailing comma. An empty list yields an empty array.
        messages.forEachIndexed { index, message ->
            appendLine("    {")
            appendLine("      \"role\": ${jsonString(message.role.name)},")
            appendLine("      \"content\": ${jsonString(message.content)},")
            appendLine("      \"attachments\": [")
            message.attachments.forEachIndexed { attIndex, att ->
                val comma = if (attIndex < message.attachments.size - 1) "," else ""
                // Only the title and navigation path are exported here, not attachment content. A
                // missing path becomes a JSON null.
                appendLine("        {\"title\": ${jsonString(att.title)}, \"path\": ${jsonStringOrNull(att.navigationPath)}}$comma")
            }
            appendLine("      ]")
            val comma = if (index < messages.size - 1) "," else ""
            appendLine("    }$comma")
        }

        appendLine("  ],")
        appendLine("  \"workflowCount\": ${workflows.size}")
        appendLine("}")
    }

    private fun exportToText(
        messages: List<ChatMessage>,
        metadata: SessionMetadata
    ): String = buildString {
        // Text output keeps just the title, a role prefix and the content of each message,
        // separated by 40-dash lines. Attachments and the other metadata are left out.
        appendLine("=== ${metadata.title} ===")
        appendLine()

        messages.forEach { message ->
            val prefix = when (message.role) {
                ChatRole.USER -> "USER:"
                ChatRole.ASSISTANT -> "ASSISTANT:"
                ChatRole.TOOL -> "TOOL:"
                ChatRole.SYSTEM -> "SYSTEM:"
            }
            appendLine(prefix)
            appendLine(message.content)
            appendLine()
            appendLine("-".repeat(40))
            appendLine()
        }
    }

    private fun jsonString(s: String): String {
        val escaped = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace(Regex("[\\x00-\\x1F]")) { "\\u%04x".format(it.value[0].code) }
        return "\"$escaped\""
    }

    private fun jsonStringOrNull(s: String?): String = s?.let { jsonString(it) } ?: "null"

    fun generateFilename(metadata: SessionMetadata, format: Format): String {
        // The timestamp comes from metadata.createdAt, not the current time, so repeated exports
        // of one session produce the same name.
        val dateStr = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(metadata.createdAt))
        // Every character other than ASCII letters, digits, hyphen and underscore becomes an
        // underscore, and the result is cut to 30 characters. For example, "Chat Session" becomes
        // "Chat_Session", giving chat_Chat_Session_<yyyyMMdd_HHmmss>.md for Markdown.
        val sanitizedTitle = metadata.title.replace(Regex("[^a-zA-Z0-9\\-_]"), "_").take(30)
        val extension = when (format) {
            Format.MARKDOWN -> "md"
            Format.JSON -> "json"
            Format.TEXT -> "txt"
        }
        return "chat_${sanitizedTitle}_$dateStr.$extension"
    }
}
