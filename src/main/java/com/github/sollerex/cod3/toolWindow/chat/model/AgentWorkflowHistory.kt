/*
 * Tracks the tool calls of one agent run, anchored after a message index, and derives its duration
 * from its start, last-activity and finish timestamps. upsertToolCall advances updatedAt until
 * markFinished fixes finishedAt. After that, durationMs reads the stable finish time instead of
 * the latest activity.
 */
package com.github.sollerex.cod3.toolWindow.chat.model

data class AgentWorkflowHistory(
    val insertAfterMessage: Int,
    val toolCalls: MutableList<ToolCallViewModel> = mutableListOf(),
    var finished: Boolean = false,
    val startedAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = startedAt,
    var finishedAt: Long? = null
) {
    /**
     * Replaces the first call with a matching id, or else appends it. While the run is unfinished,
     * updatedAt takes the call's updatedAt, else its createdAt, else the current time, and never
     * falls below startedAt.
     */
    fun upsertToolCall(viewModel: ToolCallViewModel) {
        val existingIndex = toolCalls.indexOfFirst { it.id == viewModel.id }
        if (existingIndex >= 0) {
            toolCalls[existingIndex] = viewModel
        } else {
            toolCalls += viewModel
        }

        if (!finished) {
            updatedAt = maxOf(
                startedAt,
                viewModel.updatedAt ?: viewModel.createdAt ?: System.currentTimeMillis(),
            )
        }
    }

    /**
     * For example, with startedAt 1000, the latest tool stamp at 4000 and the run unfinished, this
     * returns 3000. A negative span is clamped to 0.
     */
    fun durationMs(): Long {
        val endAt = if (finished) stableFinishedAt() else latestActivityAt()
        return (endAt - startedAt).coerceAtLeast(0L)
    }

    fun markFinished(finishedAtOverride: Long? = null) {
        // An existing positive finishedAt wins over the override, so repeated calls keep the first
        // finish time.
        val stableFinishedAt = when {
            (finishedAt ?: 0L) > 0L -> maxOf(startedAt, finishedAt ?: 0L)
            (finishedAtOverride ?: 0L) > 0L -> maxOf(startedAt, finishedAtOverride ?: 0L)
            else -> maxOf(startedAt, updatedAt, latestToolTimestamp() ?: 0L)
        }
        finished = true
        finishedAt = stableFinishedAt
        updatedAt = stableFinishedAt
    }

    fun stableFinishedAt(): Long {
        if ((finishedAt ?: 0L) > 0L) return maxOf(startedAt, finishedAt ?: 0L)
        val toolFinishedAt = latestToolTimestamp()
        return when {
            (toolFinishedAt ?: 0L) > 0L -> maxOf(startedAt, toolFinishedAt ?: 0L)
            else -> maxOf(startedAt, updatedAt)
        }
    }

    fun latestActivityAt(): Long =
        maxOf(startedAt, updatedAt, latestToolTimestamp() ?: 0L)

    fun latestToolTimestamp(): Long? =
        toolCalls.asSequence()
            .mapNotNull { it.updatedAt ?: it.createdAt }
            .maxOrNull()
}
