/*
 * Callers pass raw chunks to append and call finish to close the stream. Parsed payloads reach the
 * onEvent callback given to create. The companion builds a parser suited to the model through the
 * factory. It also re-exposes the StreamingParserSupport helpers, so callers need only this
 * interface.
 */
package com.github.sollerex.cod3.koog.streaming

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.StreamingPayload
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger

/**
 * Parses streamed LLM output into streaming events.
 */
interface StreamingEventParser {
    fun append(chunk: String)
    fun finish()

    companion object {
        // By default each call uses a new Gson and a logger named for this interface.
        fun create(
            model: LLModel,
            onEvent: (StreamingPayload) -> Unit,
            gson: Gson = Gson(),
            logger: Logger = Logger.getInstance(StreamingEventParser::class.java)
        ): StreamingEventParser = StreamingEventParserFactory.create(model, onEvent, gson, logger)

        fun fixTrailingBraces(input: String): String = StreamingParserSupport.fixTrailingBraces(input)

        fun sanitizeJsonLine(line: String): String = StreamingParserSupport.sanitizeJsonLine(line)

        fun extractPlainText(chunk: String, gson: Gson = Gson()): String =
            StreamingParserSupport.extractPlainText(chunk, gson)

        fun filterToolResultEchoes(text: String): String = StreamingParserSupport.filterToolResultEchoes(text)

        fun appendDeduplicated(buffer: StringBuilder, chunk: String) {
            StreamingParserSupport.appendDeduplicated(buffer, chunk)
        }
    }
}
