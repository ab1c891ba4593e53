/*
 * Runs SWE-bench style tasks end to end for one project. Each task's repository is cloned once
 * into a shared cache under the user's home and checked out at the base commit. It is then copied
 * into a throwaway workspace and handed to the project's KoogAgentService, and the result is
 * diffed and optionally tested before the workspace is deleted. runTask and runTasks each cancel
 * any earlier job and launch a new one on a shared IO scope, so the runner tracks one run at a
 * time. Progress reaches the caller's listener as SweBenchEvent values, ending with TaskCompleted
 * per task and, for batches, a BatchCompleted summary.
 */
package com.github.sollerex.cod3.benchmark.swebench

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
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Project service that orchestrates IDE ↔ agent ↔ isolated workspace runs
 * for the SWE-bench style evaluation flow.
 */
@Service(Service.Level.PROJECT)
class SweBenchRunner(private val project: Project) : Disposable {

    private val logger = Logger.getInstance(SweBenchRunner::class.java)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later runs can
     * still be launched until dispose cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the most recently launched run; runTask, runTasks, cancel and dispose all cancel
     * through this single reference.
     */
    private var currentJob: Job? = null

    /**
     * Per-user root, e.g. ~/.cod3/swebench, holding the clone cache and the per-task workspaces.
     */
    private val workspaceRoot = Path.of(System.getProperty("user.home"), ".cod3", "swebench")
    /**
     * Clone cache shared by every task of the same repo; it survives between runs and is never
     * deleted here.
     */
    private val reposDir = workspaceRoot.resolve("repos")

    /**
     * Runs when the project service is constructed, so both directories exist before any task
     * resolves paths under them.
     */
    init {
        Files.createDirectories(workspaceRoot)
        Files.createDirectories(reposDir)
    }

    fun runTask(
        task: SweBenchTask,
        modelId: String? = null,
        listener: (SweBenchEvent) -> Unit
    ): Job {
        // Starting a new run cancels whatever batch or task was running before.
        currentJob?.cancel()
        currentJob = scope.launch {
            runTaskInternal(task, modelId, listener)
        }
        return currentJob!!
    }

    /**
     * Runs the tasks one after another in list order inside a single job; cancelling that job
     * stops the whole batch.
     */
    fun runTasks(
        tasks: List<SweBenchTask>,
        modelId: String? = null,
        listener: (SweBenchEvent) -> Unit
    ): Job {
        currentJob?.cancel()
        currentJob = scope.launch {
            val results = mutableListOf<SweBenchResult>()
            val startTime = System.currentTimeMillis()

            listener(SweBenchEvent.BatchStarted(tasks.size))

            for ((index, task) in tasks.withIndex()) {
                listener(SweBenchEvent.TaskProgress(index + 1, tasks.size, task.instanceId))

                try {
                    val result = runTaskInternalWithResult(task, modelId, listener)
                    results.add(result)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.warn("Task ${task.instanceId} failed", e)
                    results.add(
                        SweBenchResult(
                            instanceId = task.instanceId,
                            repo = task.repo,
                            patchGenerated = false,
                            generatedPatch = "",
                            testsPass = false,
                            testOutput = "",
                            iterations = 0,
                            durationMs = 0,
                            error = e.message
                        )
                    )
                }
                // Each iteration adds exactly one result, either from the run or from the catch
                // branch, so last() is this task's result.
                listener(SweBenchEvent.TaskCompleted(results.last()))
            }

            val totalTime = System.currentTimeMillis() - startTime
            // Counts are derived from results. With 4 tasks of which 3 pass tests, resolved is 3,
            // failed is 4 - 3 = 1 (a task with a patch but failing tests also counts as failed)
            // and resolvedRate is 75.0; an empty list gives 0.0 instead of dividing by zero.
            val summary = SweBenchSummary(
                totalTasks = tasks.size,
                resolved = results.count { it.testsPass },
                patchGenerated = results.count { it.patchGenerated },
                failed = tasks.size - results.count { it.testsPass },
                resolvedRate = if (tasks.isNotEmpty()) (results.count { it.testsPass }.toDouble() / tasks.size) * 100 else 0.0,
                totalDurationMs = totalTime,
                results = results
            )

            listener(SweBenchEvent.BatchCompleted(summary))
        }
        return currentJob!!
    }

    /**
     * Clearing the reference after cancelling means a later cancel or dispose has nothing left to
     * cancel.
     */
    fun cancel() {
        currentJob?.cancel()
        currentJob = null
    }

    private suspend fun runTaskInternal(
        task: SweBenchTask,
        modelId: String?,
        listener: (SweBenchEvent) -> Unit
    ) {
        val result = runTaskInternalWithResult(task, modelId, listener)
        listener(SweBenchEvent.TaskCompleted(result))
    }

    /**
     * The pipeline is clone, copy, agent, diff, then tests. Ordinary exceptions become a result
     * with error set and the elapsed duration, so callers get a result rather than a throw unless
     * the run is cancelled.
     */
    private suspend fun runTaskInternalWithResult(
        task: SweBenchTask,
        modelId: String?,
        listener: (SweBenchEvent) -> Unit
    ): SweBenchResult {
        val startTime = System.currentTimeMillis()
        listener(SweBenchEvent.TaskStarted(task.instanceId, task.repo))

        // Instance ids with slashes map to one flat folder, e.g. "a/b" becomes "a_b"; two ids
        // differing only by slash versus underscore would share it.
        val taskWorkspace = workspaceRoot.resolve("workspace").resolve(task.instanceId.replace("/", "_"))

        try {
            // Prepare repository
            listener(SweBenchEvent.Status("Cloning/checking out repository..."))
            // Agent edits go into a copy of the cached clone, so the cache keeps only the
            // checked-out base state for the next task of that repo.
            val repoPath = setupRepository(task)

            // Create isolated workspace
            taskWorkspace.toFile().deleteRecursively()
            // The folder is wiped first so the copy below never meets an existing file, which
            // Files.copy would reject.
            Files.createDirectories(taskWorkspace)

            // Copy repository to workspace
            copyDirectory(repoPath, taskWorkspace)

            // Refresh the VFS so the IDE sees the workspace
            LocalFileSystem.getInstance().refreshAndFindFileByPath(taskWorkspace.toString())?.let { virtualFile ->
                VfsUtil.markDirtyAndRefresh(false, true, true, virtualFile)
            }

            // Run agent
            listener(SweBenchEvent.Status("Running agent..."))
            // Returns only after the agent job has finished, so the diff below sees all of its
            // edits.
            val agentResult = runAgent(task, taskWorkspace, modelId, listener)

            // Generate patch
            listener(SweBenchEvent.Status("Generating patch..."))
            val generatedPatch = generateDiff(taskWorkspace)
            // A patch counts as generated only when the diff contains non-blank text.
            val patchGenerated = generatedPatch.isNotBlank()

            // Run tests if test_patch exists
            var testsPass = false
            var testOutput = ""
            // Without a test patch, testsPass stays false, so such a task can never count as
            // resolved.
            if (task.testPatch.isNotBlank()) {
                listener(SweBenchEvent.Status("Applying test patch and running tests..."))
                val testResult = runTests(task, taskWorkspace)
                testsPass = testResult.first
                testOutput = testResult.second
            }

            val duration = System.currentTimeMillis() - startTime
            val result = SweBenchResult(
                instanceId = task.instanceId,
                repo = task.repo,
                patchGenerated = patchGenerated,
                generatedPatch = generatedPatch,
                testsPass = testsPass,
                testOutput = testOutput,
                iterations = agentResult.iterations,
                durationMs = duration,
                agentOutput = agentResult.output
            )

            return result
        } catch (e: CancellationException) {
            // Cancelled is reported before rethrowing, and the finally block still removes the
            // workspace.
            listener(SweBenchEvent.Cancelled)
            throw e
        } catch (e: Exception) {
            logger.warn("Task ${task.instanceId} failed", e)
            return SweBenchResult(
                instanceId = task.instanceId,
                repo = task.repo,
                patchGenerated = false,
                generatedPatch = "",
                testsPass = false,
                testOutput = "",
                iterations = 0,
                durationMs = System.currentTimeMillis() - startTime,
                error = e.message
            )
        } finally {
            // Cleanup workspace
            try {
                // Runs on success, failure and cancellation; the patch text survives only inside
                // the returned result.
                taskWorkspace.toFile().deleteRecursively()
            } catch (_: Exception) {
            }
        }
    }

    private suspend fun setupRepository(task: SweBenchTask): Path {
        // The cache folder is the repo name with slashes flattened, e.g. "owner/name" becomes
        // reposDir/owner_name.
        val repoName = task.repo.replace("/", "_")
        val repoPath = reposDir.resolve(repoName)

        // Clone if not exists
        if (!Files.exists(repoPath)) {
            val cloneUrl = "${System.getProperty(CLONE_BASE_PROPERTY, DEFAULT_CLONE_BASE).trimEnd('/')}/${task.repo}.git"
            // A shallow clone is made only when the cache folder is missing; later tasks reuse it.
            runCommand(reposDir, arrayOf("git", "clone", "--depth=1", cloneUrl, repoName))
        }

        // Checkout base commit
        runCommand(repoPath, arrayOf("git", "fetch", "origin", task.baseCommit, "--depth=1"))
        runCommand(repoPath, arrayOf("git", "checkout", task.baseCommit))
        // Removes untracked and ignored files left in the cache so each copy starts from the clean
        // base commit.
        runCommand(repoPath, arrayOf("git", "clean", "-fdx"))

        return repoPath
    }

    private suspend fun runAgent(
        task: SweBenchTask,
        workspace: Path,
        modelId: String?,
        listener: (SweBenchEvent) -> Unit
    ): AgentResult = withContext(Dispatchers.IO) {
        // Shares the project's agent service; each run passes its own workspace path so edits land
        // in the copy.
        val agent = project.service<KoogAgentService>()

        var iterations = 0
        val outputBuffer = StringBuilder()
        val prompt = buildPrompt(task)
        val completionDeferred = CompletableDeferred<Unit>()

        val job = agent.run(
            task.instanceId.hashCode(),
            prompt,
            mutableListOf(),
            AgentExecutionMode.AUTO,
            modelId,
            workspace
        ) { event ->
            when (event) {
                is KoogStreamEvent.ContentDelta -> {
                    outputBuffer.append(event.text)
                }
                is KoogStreamEvent.ToolCallUpdate -> {
                    // Only tool-call updates flagged final count as an iteration, and each one
                    // emits AgentIteration with the tool name or "unknown".
                    if (event.final) {
                        iterations++
                        listener(SweBenchEvent.AgentIteration(iterations, event.snapshot.name ?: "unknown"))
                    }
                }
                is KoogStreamEvent.Completed -> {
                    completionDeferred.complete(Unit)
                }
                is KoogStreamEvent.Error -> {
                    completionDeferred.completeExceptionally(event.throwable)
                }
                else -> {}
            }
        }
        // Waits for the agent job itself, then rethrows an Error event's throwable through await.
        // If neither Completed nor Error arrived, the collected output is still returned.
        job.join()
        if (completionDeferred.isCompleted) completionDeferred.await()
        AgentResult(outputBuffer.toString(), iterations)
    }

    /**
     * The hints section appears only when hintsText is not blank; the instructions are the same
     * for every task.
     */
    private fun buildPrompt(task: SweBenchTask): String = buildString {
        appendLine("You are working on repository: ${task.repo}")
        appendLine()
        appendLine("## Problem Statement")
        appendLine()
        appendLine(task.problemStatement)
        if (task.hintsText.isNotBlank()) {
            appendLine()
            appendLine("## Hints")
            appendLine()
            appendLine(task.hintsText)
        }
        appendLine()
        appendLine("## Instructions")
        appendLine()
        appendLine("1. Analyze the problem and locate the relevant code")
        appendLine("2. Implement the fix")
        appendLine("3. Make minimal changes - only what's necessary to fix the issue")
        appendLine("4. Do NOT add tests unless specifically asked")
    }

    /**
     * Unstaged changes come first; when that diff is blank, the staged diff is used instead. Any
     * exception returns an empty string, which marks the task as having no patch.
     */
    private suspend fun generateDiff(workspace: Path): String {
        return try {
            val diff = runCommand(workspace, arrayOf("git", "diff"))
            if (diff.isNotBlank()) {
                diff
            } else {
                runCommand(workspace, arrayOf("git", "diff", "--cached"))
            }
        } catch (e: Exception) {
            logger.warn("Failed to generate diff", e)
            ""
        }
    }

    private suspend fun runTests(task: SweBenchTask, workspace: Path): Pair<Boolean, String> {
        return try {
            // Apply test patch
            val testPatchFile = workspace.resolve("test.patch")
            Files.writeString(testPatchFile, task.testPatch)
            // The test patch is written, applied and then deleted, so it never shows up as an
            // untracked file.
            runCommand(workspace, arrayOf("git", "apply", "test.patch"))
            Files.deleteIfExists(testPatchFile)

            // Determine test command based on repo
            val testCmd = detectTestCommand(task.repo, workspace)
            // A failing test command throws a message that includes its output, and that text is
            // parsed below like normal output.
            val output = try {
                runCommand(workspace, arrayOf(testCmd.first, *testCmd.second.toTypedArray()))
            } catch (e: Exception) {
                e.message ?: "Test execution failed"
            }

            // Parse test output
            val success = !output.contains("FAILED") && !output.contains("ERRORS") &&
                     !output.contains("Error:") && (output.contains("OK") || output.contains("passed") || output.contains("PASSED"))

            // Only the first 5000 characters are kept, after the pass check has read the full
            // output.
            Pair(success, output.take(5000)) // Limit output size
        } catch (e: Exception) {
            // Reached when writing or applying the test patch fails; such tasks are reported as
            // not passing.
            Pair(false, "Test execution failed: ${e.message}")
        }
    }

    /**
     * The first match wins: repo-name substrings are checked before any build files, then Python,
     * npm, Maven and Gradle in that order.
     */
    private fun detectTestCommand(repo: String, workspace: Path): Pair<String, List<String>> {
        return when {
            repo.contains("django") -> "python" to listOf("-m", "pytest", "--tb=short")
            repo.contains("flask") -> "python" to listOf("-m", "pytest", "--tb=short")
            repo.contains("requests") -> "python" to listOf("-m", "pytest", "--tb=short")
            Files.exists(workspace.resolve("setup.py")) -> "python" to listOf("-m", "pytest", "--tb=short")
            Files.exists(workspace.resolve("pyproject.toml")) -> "python" to listOf("-m", "pytest", "--tb=short")
            Files.exists(workspace.resolve("package.json")) -> "npm" to listOf("test")
            Files.exists(workspace.resolve("pom.xml")) -> "mvn" to listOf("test")
            Files.exists(workspace.resolve("build.gradle")) || Files.exists(workspace.resolve("build.gradle.kts")) ->
                "./gradlew" to listOf("test")
            else -> "echo" to listOf("No test runner detected")
        }
    }

    private suspend fun runCommand(workDir: Path, command: Array<String>): String = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(*command)
            .directory(workDir.toFile())
            .redirectErrorStream(true)
            .start()

        // Stderr is merged into stdout and read to the end before waiting, so the returned text
        // holds both streams.
        val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
        val completed = process.waitFor(5, TimeUnit.MINUTES)

        if (!completed) {
            process.destroyForcibly()
            throw RuntimeException("Command timed out: ${command.joinToString(" ")}")
        }

        // Non-zero exits throw unless some argument equals "diff", so both git diff calls return
        // their output whatever the exit code.
        if (process.exitValue() != 0 && !command.contains("diff")) {
            throw RuntimeException("Command failed (${process.exitValue()}): $output")
        }

        output
    }

    private fun copyDirectory(source: Path, target: Path) {
        // Walks pre-order, so each directory is created before its files. The .git folder is
        // copied too, which lets git diff and git apply run inside the workspace.
        Files.walk(source).use { paths ->
            paths.forEach { sourcePath ->
                val targetPath = target.resolve(source.relativize(sourcePath))
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(targetPath)
                } else {
                    Files.copy(sourcePath, targetPath)
                }
            }
        }
    }

    /**
     * Carries the agent's streamed text and its count of final tool calls back to the task
     * pipeline.
     */
    private data class AgentResult(val output: String, val iterations: Int)

    /**
     * Cancelling the scope also stops any agent coroutine or command still running when the
     * project closes.
     */
    override fun dispose() {
        currentJob?.cancel()
        scope.cancel()
    }

    companion object {
        /** Where repositories are cloned from; a local folder of `<owner>/<name>.git` repositories may stand for it. */
        const val CLONE_BASE_PROPERTY = "cod3.swebench.cloneBase"
        const val DEFAULT_CLONE_BASE = "https://github.com"

        /**
         * Returns the per-project instance registered through the Service annotation.
         */
        fun getInstance(project: Project): SweBenchRunner = project.service()
    }
}
