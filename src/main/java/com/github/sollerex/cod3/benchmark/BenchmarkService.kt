/*
 * Runs one benchmark task at a time: it seeds a temporary directory with the task's files, lets
 * KoogAgentService work there in AUTO mode, then scores the resulting files against the task's
 * regex patterns. runTask cancels any earlier job before launching runTaskInternal on an IO scope,
 * so currentJob holds the latest run. Progress and the final result reach the caller only through
 * the listener, which is called from the scope's IO threads. Once the workspace exists, it is
 * deleted in finally whatever the outcome, and dispose cancels both the job and the scope.
 */
package com.github.sollerex.cod3.benchmark

import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.KoogAgentService
import com.github.sollerex.cod3.koog.KoogStreamEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Project-level service that runs benchmark tasks against the agent.
 * Gated behind [BenchmarkFeatureFlag].
 */
@Service(Service.Level.PROJECT)
class BenchmarkService(private val project: Project) : Disposable {

    private val logger = Logger.getInstance(BenchmarkService::class.java)
    /**
     * SupervisorJob keeps one failed task from cancelling the scope, so later runTask calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var currentJob: Job? = null

    fun isAvailable(): Boolean = BenchmarkFeatureFlag.isEnabled

    /**
     * Run a single benchmark task. Returns a [Job] that can be cancelled.
     * Results are delivered via [listener] callback.
     */
    fun runTask(task: BenchmarkTask, listener: (BenchmarkEvent) -> Unit): Job {
        require(isAvailable()) { "Benchmark feature is not enabled" }

        // A new task interrupts a running one, which then reports Cancelled from its own
        // coroutine.
        currentJob?.cancel()
        currentJob = scope.launch {
            runTaskInternal(task, listener)
        }
        return currentJob!!
    }

    fun cancel() {
        currentJob?.cancel()
        currentJob = null
    }

    private suspend fun runTaskInternal(
        task: BenchmarkTask,
        listener: (BenchmarkEvent) -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        listener(BenchmarkEvent.Started(task.id, task.name))

        // Create temp workspace
        val tempDir = Files.createTempDirectory("benchmark-${task.id}-")

        try {
            // Write initial files
            task.files.forEach { (path, content) ->
                val file = tempDir.resolve(path)
                // Creates nested parents for relative keys, e.g. "src/main/App.kt" creates
                // tempDir/src/main before writing.
                Files.createDirectories(file.parent)
                Files.writeString(file, content)
            }

            // Refresh VFS
            val virtualRoot = LocalFileSystem.getInstance()
                .refreshAndFindFileByPath(tempDir.toString())
            if (virtualRoot != null) {
                // Synchronous, recursive refresh so the IDE's virtual file system knows the seeded
                // files before the agent starts.
                VfsUtil.markDirtyAndRefresh(false, true, true, virtualRoot)
            }

            // Run agent
            val agentService = project.service<KoogAgentService>()
            // Counts only final tool-call updates and is reported as the result's iterations.
            var toolCalls = 0
            val agentLogs = StringBuilder()

            // An empty history and a chatId derived from task.id give each run a fresh
            // conversation, and workspaceRootOverride points the agent at tempDir.
            val runJob = agentService.run(
                chatId = task.id.hashCode(),
                userMessage = task.prompt,
                history = mutableListOf(),
                executionMode = AgentExecutionMode.AUTO,
                workspaceRootOverride = tempDir
            ) { event ->
                when (event) {
                    is KoogStreamEvent.ContentDelta -> {
                        agentLogs.append(event.text)
                        listener(BenchmarkEvent.AgentText(event.text))
                    }
                    is KoogStreamEvent.ToolCallUpdate -> {
                        if (event.final) {
                            // The running count goes out with each ToolCall, so a listener sees 1,
                            // 2, 3 as calls finish.
                            toolCalls++
                            val toolName = event.snapshot.name ?: "unknown"
                            listener(BenchmarkEvent.ToolCall(toolCalls, toolName, event.snapshot.status ?: "unknown"))
                        }
                    }
                    is KoogStreamEvent.Completed -> {
                        listener(BenchmarkEvent.AgentCompleted(event.response))
                    }
                    is KoogStreamEvent.Error -> {
                        // Agent errors are forwarded, but evaluation still runs after join, so a
                        // failed run is scored on whatever files it left.
                        listener(BenchmarkEvent.Error(event.throwable.message ?: "Unknown error"))
                    }
                    is KoogStreamEvent.ReasoningDelta -> Unit
                }
            }

            // Suspends until the agent job ends; if this coroutine is cancelled meanwhile, join
            // throws CancellationException and the Cancelled branch runs.
            runJob.join()

            // Evaluate results
            val finalFiles = mutableMapOf<String, String>()
            Files.walk(tempDir).use { stream ->
                stream.filter { Files.isRegularFile(it) }.forEach { path ->
                    val relPath = tempDir.relativize(path).toString()
                    // Keys are paths relative to tempDir, such as "src/App.kt", using the platform
                    // separator.
                    finalFiles[relPath] = Files.readString(path)
                }
            }

            // Joining every file means a pattern passes if it occurs in any file.
            val allContent = finalFiles.values.joinToString("\n")

            val matchedPatterns = mutableListOf<String>()
            val failedPatterns = mutableListOf<String>()
            // With no expected patterns, none can fail.
            for (pattern in task.expectedPatterns) {
                val regex = Regex(pattern, RegexOption.IGNORE_CASE)
                if (regex.containsMatchIn(allContent)) {
                    matchedPatterns += pattern
                } else {
                    failedPatterns += pattern
                }
            }

            val forbiddenMatches = mutableListOf<String>()
            for (pattern in task.forbiddenPatterns) {
                val regex = Regex(pattern, RegexOption.IGNORE_CASE)
                if (regex.containsMatchIn(allContent)) {
                    forbiddenMatches += pattern
                }
            }

            // Both checks must hold: e.g. 3 expected patterns with 1 missing gives false even when
            // no forbidden pattern matched.
            val success = failedPatterns.isEmpty() && forbiddenMatches.isEmpty()
            val duration = System.currentTimeMillis() - startTime

            // agentOutput keeps the first 10,000 characters and each file's content the first
            // 5,000.
            val result = BenchmarkResult(
                taskId = task.id,
                success = success,
                iterations = toolCalls,
                durationMs = duration,
                matchedPatterns = matchedPatterns,
                failedPatterns = failedPatterns,
                forbiddenMatches = forbiddenMatches,
                agentOutput = agentLogs.toString().take(10_000),
                finalFiles = finalFiles.mapValues { (_, v) -> v.take(5_000) }
            )

            listener(BenchmarkEvent.Completed(result))

        } catch (e: CancellationException) {
            listener(BenchmarkEvent.Cancelled)
            // Rethrown so the coroutine ends as cancelled instead of completing normally.
            throw e
        } catch (e: Exception) {
            logger.warn("Benchmark task ${task.id} failed", e)
            // Other exceptions are logged and reported but not rethrown, so the returned Job
            // completes normally.
            listener(BenchmarkEvent.Error(e.message ?: "Unknown error"))
        } finally {
            // Cleanup
            try {
                // Deletion failures are swallowed so cleanup cannot replace the outcome already
                // reported.
                tempDir.toFile().deleteRecursively()
            } catch (_: Exception) {}
        }
    }

    override fun dispose() {
        currentJob?.cancel()
        // After this, the scope is cancelled, so a later runTask gets a job that never starts its
        // work.
        scope.cancel()
    }

    companion object {
        fun getInstance(project: Project): BenchmarkService = project.service()
    }
}
