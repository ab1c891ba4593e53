/*
 * Chooses the parser implementation from the model id alone.
 */
package com.github.sollerex.cod3.koog.streaming

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.StreamingPayload
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger

object StreamingEventParserFactory {
    fun create(
        model: LLModel,
        onEvent: (StreamingPayload) -> Unit,
        gson: Gson,
        logger: Logger
    ): StreamingEventParser {
        // Lowercasing makes the match ignore case, so an id such as "ZAI-ORG/Model" gets
        // GLMEventParser. Any id without either marker falls back to OpenAIEventParser.
        val modelId = model.id.lowercase()
        return if (modelId.contains("glm") || modelId.contains("zai-org/")) {
            GLMEventParser(onEvent, gson, logger)
        } else {
            OpenAIEventParser(onEvent, gson, logger)
        }
    }
}
