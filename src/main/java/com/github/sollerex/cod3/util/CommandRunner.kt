/*
 * Runs shell commands for a project after checking them against a guard and the blocked-command
 * settings, either collecting capped output in one result or streaming it in chunks. Both paths
 * build the command line with ShellUtils, start it in the given directory or else the project base
 * path, merge stderr into stdout, and read that stream on a separate worker while waiting for the
 * process under a timeout. run returns the collected text with CRLF and lone CR turned into LF,
 * plus any background job numbers printed by the shell. runStreaming hands the text to a callback
 * and returns an empty output.
 */
package com.github.sollerex.cod3.util

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Service(Service.Level.PROJECT)
class CommandRunner(private val project: Project) {

    /**
     * Result of one command: exitCode is -1 when the timeout ended it, and pid stays null when the
     * platform cannot report it.
     */
    data class CommandResult(
        val output: String,
        val exitCode: Int,
        val truncated: Boolean,
        val timedOut: Boolean,
        val pid: Long? = null,
        val backgroundPids: List<Long> = emptyList(),
        val isBackground: Boolean = false
    )

    /**
     * Both run and runStreaming call ensureAllowed on this guard before any process is started.
     */
    private val guard: CommandGuard = CommandGuard.fromEnvOrDefault()

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 120_000L
        private const val DEFAULT_MAX_OUTPUT = 32_000
    }

    private val settings = PluginSettingsState.getInstance()

    fun run(
        command: String,
        workingDir: Path? = null,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        maxOutputChars: Int = DEFAULT_MAX_OUTPUT
    ): CommandResult {
        require(command.isNotBlank()) { "Command must not be empty" }
        guard.ensureAllowed(command, settings.blockedCommands)

        // A trailing ampersand only sets isBackground in the result; it does not change how long
        // the call waits.
        val isBackground = command.trim().endsWith("&")

        val commandLine = ShellUtils.buildShellCommand(command)

        val process = ProcessBuilder(commandLine)
            .directory(workingDir?.toFile() ?: project.basePath?.let { File(it) })
            .redirectErrorStream(true)
            .start()

        // pid() can throw on platforms that don't support it, in which case the result carries
        // null.
        val processPid =
            try {
                process.pid()
            } catch (_: Exception) {
                null
            }

        val output = StringBuilder()
        var truncated = false
        val latch = CountDownLatch(1)

        // Reads one char at a time under a lock it shares with the final snapshot. Past
        // maxOutputChars it keeps draining the stream but drops the chars and sets truncated, so
        // the child is not left blocked on a full pipe.
        thread(isDaemon = true, name = "cod3-cmd-reader") {
            process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                var ch = reader.read()
                while (ch != -1) {
                    synchronized(output) {
                        if (output.length < maxOutputChars) {
                            output.append(ch.toChar())
                        } else {
                            truncated = true
                        }
                    }
                    ch = reader.read()
                }
            }
            latch.countDown()
        }

        // waitFor returns false once timeoutMs has elapsed, and the process is then killed.
        val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            process.destroyForcibly()
        }

        // Waits at most one second for the reader to reach end of stream. If a child keeps the
        // pipe open, the snapshot holds only what has been read so far.
        latch.await(1, TimeUnit.SECONDS)
        // Takes the text and the flag together under the lock so the two agree.
        val (rawOutput, wasTruncated) = synchronized(output) { output.toString() to truncated }

        // Normalize Windows line endings to Unix-style for consistency
        val normalizedOutput = rawOutput
            .replace("\r\n", "\n")
            .replace("\r", "\n")

        // exitValue is only read for a process that finished; a timed-out run reports -1.
        val exitCode = if (finished) process.exitValue() else -1
        val backgroundPids = detectBackgroundPids(normalizedOutput)

        return CommandResult(
            output = normalizedOutput.trimEnd(),
            exitCode = exitCode,
            truncated = wasTruncated,
            timedOut = !finished,
            pid = processPid,
            backgroundPids = backgroundPids,
            isBackground = isBackground
        )
    }

    /**
     * Collects the number after each bracketed job id, so output "[1] 4242" gives [4242]; the
     * bracketed id itself is dropped.
     */
    private fun detectBackgroundPids(output: String): List<Long> {
        val pattern = Regex("\\[\\d+\\]\\s+(\\d+)")
        return pattern.findAll(output)
            .mapNotNull { it.groupValues.getOrNull(1)?.toLongOrNull() }
            .toList()
    }

    suspend fun runStreaming(
        command: String,
        workingDir: Path? = null,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        maxOutputChars: Int = DEFAULT_MAX_OUTPUT,
        onChunk: suspend (String) -> Unit
    ): CommandResult = withContext(Dispatchers.IO) {
        // Applies the same checks as run before any process starts.
        require(command.isNotBlank()) { "Command must not be empty" }
        guard.ensureAllowed(command, settings.blockedCommands)

        val commandLine = ShellUtils.buildShellCommand(command)

        val process = ProcessBuilder(commandLine)
            .directory(workingDir?.toFile() ?: project.basePath?.let { File(it) })
            .redirectErrorStream(true)
            .start()

        coroutineScope {
            var truncated = false
            var total = 0

            // The reader has a job of its own, so a background job that keeps the output open
            // can't hold this scope open after the command ends. Awaiting it still rethrows a
            // failure of the reader here.
            val readerJob = async(Dispatchers.IO + Job()) {
                process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                    val buf = CharArray(1024)
                    // A chunk ending in CR is held back until the next read, so a CRLF split
                    // across reads still becomes one LF: reads "a\r" then "\nb" deliver "a" then
                    // "\nb".
                    var pendingCr = false
                    var read = reader.read(buf)
                    while (read > 0 && isActive) {
                        val rawChunk = (if (pendingCr) "\r" else "") + String(buf, 0, read)
                        pendingCr = rawChunk.endsWith("\r")
                        // Normalize line endings
                        val normalized = rawChunk.removeSuffix("\r")
                            .replace("\r\n", "\n")
                            .replace("\r", "\n")

                        // Only what fits under maxOutputChars is sent. With a limit of 5, a total
                        // of 3 and a chunk of "hello", "he" is sent, total becomes 5 and truncated
                        // is set.
                        if (total >= maxOutputChars) {
                            truncated = true
                        } else {
                            val remaining = maxOutputChars - total
                            val chunkToSend = normalized.take(remaining)
                            total += chunkToSend.length
                            if (chunkToSend.isNotEmpty()) {
                                onChunk(chunkToSend)
                            }
                            if (normalized.length > remaining) {
                                truncated = true
                            }
                        }
                        read = reader.read(buf)
                    }
                    // A CR still held at end of stream is sent as one LF if there is room left.
                    if (pendingCr) {
                        if (total < maxOutputChars) {
                            total += 1
                            onChunk("\n")
                        } else {
                            truncated = true
                        }
                    }
                }
            }

            // Interruptible so the timeout can actually stop the blocking wait
            val exitCodeOrNull = try {
                withTimeoutOrNull(timeoutMs) {
                    runInterruptible { process.waitFor() }
                }
            } catch (e: Throwable) {
                // On any failure, including cancellation of the caller, the process is killed
                // before the error is rethrown, so it does not keep running.
                process.destroyForcibly()
                throw e
            }

            if (exitCodeOrNull == null) {
                process.destroyForcibly()
            }

            // Waits at most one second for the reader to reach end of stream, as run does. Output
            // of a background job that keeps the stream open after that is not delivered.
            if (withTimeoutOrNull(1_000) { readerJob.await() } == null) readerJob.cancel()

            // The output is empty because text reaches the caller only through onChunk.
            val exitCode = exitCodeOrNull ?: -1
            CommandResult("", exitCode, truncated, timedOut = exitCodeOrNull == null)
        }
    }
}
