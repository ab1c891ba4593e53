/*
 * Runs a streaming request on a given model and returns the output strings as a Flow.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLModel
import kotlinx.coroutines.flow.Flow

internal interface KoogStreamingClient {
    suspend fun executeStreaming(request: StreamingRequest, model: LLModel): Flow<String>
}
