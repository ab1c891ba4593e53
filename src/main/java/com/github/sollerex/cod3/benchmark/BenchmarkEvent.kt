/*
 * Closed set of progress events for one benchmark run: its start, each tool call with iteration
 * and status, agent text, the agent's final response, and then a result, an error or a
 * cancellation.
 */
package com.github.sollerex.cod3.benchmark

sealed class BenchmarkEvent {
    data class Started(val taskId: String, val taskName: String) : BenchmarkEvent()
    data class ToolCall(val iteration: Int, val toolName: String, val status: String) : BenchmarkEvent()
    data class AgentText(val text: String) : BenchmarkEvent()
    data class AgentCompleted(val response: String) : BenchmarkEvent()
    data class Completed(val result: BenchmarkResult) : BenchmarkEvent()
    data class Error(val message: String) : BenchmarkEvent()
    data object Cancelled : BenchmarkEvent()
}
