/*
 * Merges streamed text chunks into one buffer. It handles streams that resend the full text so far
 * and streams that send only new pieces. Each step can be logged with an escaped, truncated
 * preview.
 */
package com.github.sollerex.cod3.toolWindow.chat.util

internal fun appendDedupedChunk(
    buffer: StringBuilder,
    chunk: String,
    logTrace: ((String) -> Unit)? = null
) {
    val current = buffer.toString()
    // A chunk that repeats the whole text so far replaces the buffer instead of being appended
    val isReplaceMode = chunk.startsWith(current)
    if (isReplaceMode) {
        buffer.setLength(0)
        buffer.append(chunk)
    } else {
        buffer.append(chunk)
    }
    logTrace?.invoke(
        "mode=${if (isReplaceMode) "replace" else "append"} " +
                "currentLen=${current.length} chunkLen=${chunk.length} " +
                "appendedLen=${if (isReplaceMode) (chunk.length - current.length).coerceAtLeast(0) else chunk.length} " +
                "resultLen=${buffer.length} chunk=\"${previewForLog(chunk)}\""
    )
}

private fun previewForLog(value: String, maxChars: Int = 220): String =
    value
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
        .take(maxChars)
