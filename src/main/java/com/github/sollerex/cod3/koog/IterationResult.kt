/*
 * A model turn ends either with tool requests, which carry partial text and reasoning, or with
 * completed final text.
 */
package com.github.sollerex.cod3.koog

internal sealed interface IterationResult {
    data class ToolRequests(
        val partialAssistantText: String,
        val assistantReasoning: String = "",
        val tools: List<PendingTool>,
    ) : IterationResult
    data class Completed(val text: String) : IterationResult
}
