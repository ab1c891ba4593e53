/*
 * Runs suspending jobs on an IO-dispatched supervisor scope owned by this project service and
 * records each one in a concurrent map under a short random id. Launching inserts a RUNNING
 * record, and the coroutine then replaces it with a COMPLETED, FAILED or CANCELLED copy. Callers
 * poll by id, list, cancel, or prune finished records, and disposal cancels every job and then the
 * scope.
 */
package com.github.sollerex.cod3.koog

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Manages background agent tasks.
 * Tasks execute in coroutines and can be polled for status/results.
 */
@Service(Service.Level.PROJECT)
class BackgroundAgentService(private val project: Project) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO), Disposable {

    private val logger = Logger.getInstance(BackgroundAgentService::class.java)
    /**
     * Records are immutable, so every state change swaps in a copy through computeIfPresent; an id
     * removed by cleanup or dispose is therefore not re-added by a coroutine that finishes later.
     */
    private val tasks = ConcurrentHashMap<String, AgentTask>()

    enum class TaskState { RUNNING, COMPLETED, FAILED, CANCELLED }

    data class AgentTask(
        val id: String,
        val description: String,
        val state: TaskState,
        val result: String? = null,
        val error: String? = null,
        val createdAt: Long = System.currentTimeMillis(),
        val completedAt: Long? = null,
        internal val job: Job? = null
    )

    /**
     * Launches a task in the background. Returns the task ID for polling.
     * @param description Human-readable description of what the task does
     * @param block The suspending function to run
     */
    fun launchBackground(description: String, block: suspend () -> String): String {
        /**
         * Only RUNNING records count, so finished records kept until cleanup do not block new
         * launches; with five running, a sixth launch throws.
         */
        val runningCount = tasks.values.count { it.state == TaskState.RUNNING }
        if (runningCount >= MAX_CONCURRENT_TASKS) {
            throw IllegalStateException("Maximum concurrent background tasks ($MAX_CONCURRENT_TASKS) reached. Cancel or wait for existing tasks to complete.")
        }

        /**
         * Keeps the first 12 characters of the UUID string: eight hex digits, a dash and three
         * more hex digits.
         */
        val taskId = UUID.randomUUID().toString().take(12)
        tasks[taskId] = AgentTask(taskId, description, TaskState.RUNNING)

        /**
         * Because the scope uses a SupervisorJob, one task failing does not cancel the other
         * tasks.
         */
        val job = launch {
            try {
                val result = block()
                tasks.computeIfPresent(taskId) { _, task ->
                    task.copy(
                        state = TaskState.COMPLETED,
                        result = result,
                        completedAt = System.currentTimeMillis()
                    )
                }
            } catch (ex: Exception) {
                // Cancellation from cancelTask or dispose arrives here as this exception and is
                // recorded as CANCELLED rather than FAILED.
                if (ex is CancellationException) {
                    tasks.computeIfPresent(taskId) { _, task ->
                        task.copy(state = TaskState.CANCELLED, completedAt = System.currentTimeMillis())
                    }
                } else {
                    logger.warn("Background task $taskId failed", ex)
                    tasks.computeIfPresent(taskId) { _, task ->
                        task.copy(
                            state = TaskState.FAILED,
                            error = ex.message ?: "Unknown error",
                            completedAt = System.currentTimeMillis()
                        )
                    }
                }
            }
        }

        /**
         * The job is attached only after launch returns, so the record may already be finished;
         * the copy keeps whatever state it holds.
         */
        tasks.computeIfPresent(taskId) { _, task -> task.copy(job = job) }
        return taskId
    }

    fun cancelTask(taskId: String): Boolean {
        var cancelled = false
        // The check and the state change run inside the map's per-key update, so only one
        // concurrent caller can see RUNNING and get true back.
        tasks.computeIfPresent(taskId) { _, task ->
            if (task.state == TaskState.RUNNING) {
                task.job?.cancel()
                cancelled = true
                task.copy(state = TaskState.CANCELLED, completedAt = System.currentTimeMillis())
            } else {
                task
            }
        }
        return cancelled
    }

    fun getTaskStatus(taskId: String): AgentTask? = tasks[taskId]

    /**
     * Sorted newest first by creation time.
     */
    fun listTasks(): List<AgentTask> = tasks.values.toList().sortedByDescending { it.createdAt }

    /**
     * Removes every record that is not RUNNING and returns how many were removed.
     */
    fun cleanup(): Int {
        val toRemove = tasks.entries
            .filter { it.value.state != TaskState.RUNNING }
            .map { it.key }
        toRemove.forEach { tasks.remove(it) }
        return toRemove.size
    }

    override fun dispose() {
        tasks.values.forEach { it.job?.cancel() }
        tasks.clear()
        // Cancels the scope's SupervisorJob, so any later launch on this service does not run.
        coroutineContext.cancel()
    }

    companion object {
        const val MAX_CONCURRENT_TASKS = 5

        fun getInstance(project: Project): BackgroundAgentService {
            return project.service<BackgroundAgentService>()
        }
    }
}
