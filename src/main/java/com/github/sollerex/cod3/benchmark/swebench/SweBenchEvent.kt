package com.github.sollerex.cod3.benchmark.swebench

/**
 * Events emitted during SWE-bench benchmark execution.
 */
sealed class SweBenchEvent {
    /**
     * Benchmark batch started.
     */
    data class BatchStarted(val totalTasks: Int) : SweBenchEvent()

    /**
     * Starting a new task in the batch.
     */
    data class TaskProgress(
        val current: Int,
        val total: Int,
        val instanceId: String
    ) : SweBenchEvent()

    /**
     * Task started execution.
     */
    data class TaskStarted(
        val instanceId: String,
        val repo: String
    ) : SweBenchEvent()

    /**
     * Status message.
     */
    data class Status(val message: String) : SweBenchEvent()

    /**
     * Agent iteration with tool name.
     */
    data class AgentIteration(
        val iteration: Int,
        val toolName: String
    ) : SweBenchEvent()

    /**
     * Task completed with result.
     */
    data class TaskCompleted(val result: SweBenchResult) : SweBenchEvent()

    /**
     * Benchmark batch completed.
     */
    data class BatchCompleted(val summary: SweBenchSummary) : SweBenchEvent()

    /**
     * Error occurred during benchmark.
     */
    data class Error(
        val message: String,
        val exception: Exception? = null
    ) : SweBenchEvent()

    /**
     * Benchmark was cancelled.
     */
    data object Cancelled : SweBenchEvent()
}
