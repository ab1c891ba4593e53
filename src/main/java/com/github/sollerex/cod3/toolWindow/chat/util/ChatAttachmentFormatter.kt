/*
 * Builds the text sent for a chat message from the typed text and its attachments. With no
 * attachments it returns just the trimmed text. Otherwise the text is wrapped in user_query tags,
 * followed by an attachments block with one file element per attachment. Image attachments carry a
 * plain description, and all others carry their trimmed content in a fenced block.
 */
package com.github.sollerex.cod3.toolWindow.chat.util

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment

fun formatMessageWithAttachments(text: String, attachments: List<ChatAttachment>): String {
    val trimmed = text.trim()
    if (attachments.isEmpty()) return trimmed

    return buildString {
        append("<user_query>").append('\n')
        // An empty message still gets a placeholder so the query block is never blank.
        append(trimmed.ifEmpty { "[no text]" }).append('\n')
        append("</user_query>").append('\n')
        if (attachments.isNotEmpty()) {
            append("<attachments>").append('\n')
        }
        attachments.forEachIndexed { index, attachment ->
            val path = attachment.navigationPath?.takeIf { it.isNotBlank() }
            // The title falls back to the path, then to a 1-based label such as "Attachment 2".
            val name = attachment.title.ifBlank { path ?: "Attachment ${index + 1}" }
            val isImage = isImageAttachment(attachment)
            // A range is written only when both offsets exist, for example " range=10-810".
            val range = if (attachment.startOffset != null && attachment.endOffset != null) {
                " range=${attachment.startOffset}-${attachment.endOffset}"
            } else {
                ""
            }
            // The path takes priority over the title, so the title only appears when no path is
            // set.
            val descriptor = path ?: name
            append("<file path=\"$descriptor\"$range>").append('\n')
            if (isImage) {
                val content = attachment.content.trim()
                val imageDesc = if (content.isNotBlank()) {
                    content
                } else {
                    "Image attachment: $descriptor"
                }
                append(imageDesc).append('\n')
            } else {
                append("```").append('\n')
                append(attachment.content.trim()).append('\n')
                append("```").append('\n')
            }
            append("</file>").append('\n')
        }
        if (attachments.isNotEmpty()) {
            append("</attachments>").append('\n')
        }
    }.trim()
}

/**
 * Lowercasing makes the extension check case-insensitive, so "A.PNG" counts as an image.
 */
private fun isImageAttachment(attachment: ChatAttachment): Boolean {
    val path = attachment.navigationPath?.lowercase().orEmpty()
    if (path.endsWith(".png") ||
        path.endsWith(".jpg") ||
        path.endsWith(".jpeg") ||
        path.endsWith(".gif") ||
        path.endsWith(".webp") ||
        path.endsWith(".bmp") ||
        path.endsWith(".svg")
    ) return true
    // Without a matching extension, an embedded base64 image marker in the content also marks it
    // as an image.
    return attachment.content.contains("[IMAGE:base64:data:image/", ignoreCase = true)
}
