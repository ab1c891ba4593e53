package com.github.sollerex.cod3.koog.streaming

import com.github.sollerex.cod3.koog.StreamingPayload
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger

/**
 * Splits streamed output into lines and hands each one to [parseContentLine]. An SSE "data:"
 * prefix is stripped from the content and "[DONE]" lines are skipped. The newline after a raw text
 * line is held back and sent with the next raw text, so JSON event lines leave no stray newlines.
 */
internal abstract class AbstractStreamingEventParser(
    private val onEvent: (StreamingPayload) -> Unit,
    protected val gson: Gson,
    protected val logger: Logger,
) : StreamingEventParser {

    private val lineBuffer = StringBuilder()
    private var pendingPlainTextPrefix = ""

    override fun append(chunk: String) {
        lineBuffer.append(chunk)
        var newlineIndex = lineBuffer.indexOf("\n")
        while (newlineIndex >= 0) {
            val line = lineBuffer.substring(0, newlineIndex)
            lineBuffer.delete(0, newlineIndex + 1)
            processLine(line, hadTrailingNewline = true)
            newlineIndex = lineBuffer.indexOf("\n")
        }
    }

    override fun finish() {
        // A last line without a newline is parsed before the subclass flushes what it holds.
        if (lineBuffer.isNotEmpty()) {
            val line = lineBuffer.toString()
            lineBuffer.setLength(0)
            processLine(line, hadTrailingNewline = false)
        }
        onFinish()
    }

    protected abstract fun parseContentLine(rawLine: String, trimmed: String, content: String, hadTrailingNewline: Boolean)

    protected open fun onFinish() = Unit

    private fun processLine(line: String, hadTrailingNewline: Boolean) {
        val rawLine = line.removeSuffix("\r")
        val trimmed = rawLine.trim()
        // A blank line adds to the held newlines, so paragraph breaks in plain text survive.
        if (trimmed.isEmpty()) {
            if (hadTrailingNewline) pendingPlainTextPrefix += "\n"
            return
        }
        val content = if (trimmed.startsWith("data:")) trimmed.removePrefix("data:").trim() else trimmed
        if (content.isEmpty() || content == "[DONE]") return
        parseContentLine(rawLine, trimmed, content, hadTrailingNewline)
    }

    protected fun emit(payload: StreamingPayload, source: String) {
        trace("emit source=$source type=${payload.type} name=${payload.name}")
        onEvent(payload)
    }

    protected fun emitRawText(rawLine: String, hadTrailingNewline: Boolean, source: String) {
        val text = pendingPlainTextPrefix + rawLine
        pendingPlainTextPrefix = if (hadTrailingNewline) "\n" else ""
        emit(StreamingPayload(type = "text", content = text), source)
    }

    protected fun clearPendingPlainTextPrefix() {
        pendingPlainTextPrefix = ""
    }

    protected fun trace(message: String) {
        logger.debug("[stream-trace] $message")
    }

    protected fun preview(text: String): String = text.replace("\n", "\\n").take(120)
}
