/*
 * Adapts executor streaming into a flow of text chunks, and recovers from two kinds of
 * IllegalStateException raised mid-stream. A message naming "body" and "null" triggers one
 * non-streaming call whose joined text is emitted once. A message naming "tool detected" and "200
 * ok" ends the flow quietly, and anything else is rethrown.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.executor.llms.SingleLLMPromptExecutor
import ai.koog.prompt.llm.LLModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Adapter for [ai.koog.prompt.executor.llms.SingleLLMPromptExecutor] as a [KoogStreamingClient].
 */
internal class ExecutorStreamingClient(
    private val executor: SingleLLMPromptExecutor,
) : KoogStreamingClient {
    override suspend fun executeStreaming(
        request: StreamingRequest,
        model: LLModel,
    ): Flow<String> {
        val prompt = request.prompt
        val upstream = executor.executeStreaming(prompt, model, emptyList()).toTextFlow()
        return upstream.catch { ex ->
            if (ex is CancellationException) {
                // Checked first so that cancelling the collector is never treated as a recoverable
                // failure.
                throw ex
            }
            if (ex is IllegalStateException) {
                when {
                    looksLikeEmptyBodyError(ex) -> {
                        // Fall back to a non-streaming call and emit its text in one piece.
                        val responses = executor.execute(prompt, model, emptyList())
                        // For contents "a " and "b" this yields "a \nb", and an all-blank result
                        // emits nothing.
                        val fallbackText = responses.joinToString(separator = "\n") { it.content }.trim()
                        if (fallbackText.isNotEmpty()) {
                            emit(fallbackText)
                        }
                        return@catch
                    }
                    // Swallowed, so the flow completes normally with whatever text was already
                    // emitted.
                    looksLikeToolDetectedError(ex) -> Unit
                    else -> throw ex
                }
            } else {
                throw ex
            }
        }
    }

    private fun looksLikeEmptyBodyError(ex: IllegalStateException): Boolean {
        // A null message becomes empty, so neither check matches and the error is rethrown.
        val message = ex.message?.lowercase().orEmpty()
        return message.contains("body") && message.contains("null")
    }

    private fun looksLikeToolDetectedError(ex: IllegalStateException): Boolean {
        val message = ex.message?.lowercase().orEmpty()
        return message.contains("tool detected") && message.contains("200 ok")
    }
}
