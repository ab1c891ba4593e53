/*
 * Keeps one child process per configured MCP server in the plugin settings and hands out the tools
 * those servers offer. listTools takes the mutex, reconciles the running servers with the current
 * settings, then returns the tools of every live server. Reconciling stops servers that were
 * removed or have exited, re-lists the tools of the rest, and starts entries not yet running. Each
 * process is spoken to over stdio by an MCP client, and a coroutine copies its stderr to the IDE
 * log. The servers map is only touched under the mutex, and dispose stops everything.
 */
package com.github.sollerex.cod3.koog

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.mcp.McpToolRegistryProvider
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.util.Branding
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

@Service(Service.Level.PROJECT)
class KoogMcpService(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(KoogMcpService::class.java)
    /**
     * SupervisorJob keeps one failing stderr reader from cancelling the readers of the other
     * servers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards servers; methods ending in Locked expect the caller to hold it already.
     */
    private val mutex = Mutex()
    /**
     * Keyed by configKey and holding only servers that both connected and listed their tools.
     */
    private val servers = mutableMapOf<String, ServerHandle>()

    /**
     * Tools come out grouped per server in map insertion order, since mutableMapOf keeps insertion
     * order.
     */
    suspend fun listTools(): List<McpToolInfo> = mutex.withLock {
        refreshServersLocked()
        servers.values.flatMap { it.tools.values }
    }

    private suspend fun refreshServersLocked() {
        val settings = PluginSettingsState.getInstance()
        settings.ensureMcpServersMigrated()
        val configs = settings.mcpServers.toList()
        // The index is part of each key, so swapping two entries changes both keys ("0:a:…"
        // becomes "0:b:…"), and both servers restart.
        val desiredKeys = configs.mapIndexed { index, config -> configKey(index, config) }.toSet()

        // An explicit iterator allows removal during the loop; each stale or exited server is
        // stopped before its entry goes.
        val iterator = servers.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key !in desiredKeys || !entry.value.isAlive()) {
                entry.value.stop()
                iterator.remove()
            }
        }

        // Surviving servers re-list tools so changes on their side show up; a failed listing keeps
        // the previous map.
        for (handle in servers.values) {
            refreshToolsLocked(handle)
        }

        // A start that fails leaves no entry, so the next listTools call tries that server again.
        configs.forEachIndexed { index, config ->
            val key = configKey(index, config)
            if (servers.containsKey(key)) {
                return@forEachIndexed
            }
            val handle = startServerLocked(key, config)
            if (handle != null) {
                servers[key] = handle
            }
        }
    }

    /**
     * Returns null on a blank command, a spawn failure, a connect failure or a tool listing
     * failure, closing whatever was already opened.
     */
    private suspend fun startServerLocked(key: String, config: PluginSettingsState.McpServerConfig): ServerHandle? {
        val command = config.command.trim()
        if (command.isEmpty()) {
            return null
        }

        val parsed = ParametersListUtil.parse(command, false, true)
        if (parsed.isEmpty()) {
            return null
        }

        val builder = ProcessBuilder(parsed)
        // Uses the configured directory, else the project base path, else the directory inherited
        // from the IDE process.
        resolveWorkingDirectory(config.workingDirectory)?.let { dir ->
            builder.directory(dir)
        } ?: project.basePath?.let { builder.directory(File(it)) }
        // stderr stays apart because stdout carries the protocol messages.
        builder.redirectErrorStream(false)

        val env = builder.environment()
        // Entries from settings are laid over the inherited environment and replace variables of
        // the same name.
        env.putAll(parseEnv(config.env))

        val process = try {
            builder.start()
        } catch (ex: Exception) {
            logger.warn("Failed to start MCP server '${config.name}': ${ex.message}", ex)
            return null
        }

        // Reads stderr for the life of the process so the pipe keeps draining while the server
        // writes to it.
        val stderrJob = scope.launch(Dispatchers.IO) {
            process.errorStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isNotBlank()) {
                        val label = config.name.ifBlank { parsed.first() }
                        logger.warn("[MCP ${label}] $line")
                    }
                }
            }
        }

        val transport = createTransport(process)
        val clientName = config.name.ifBlank { Branding.mcpFallbackClientName }
        val client = Client(Implementation(clientName, "1.0.0"))
        try {
            // The SDK waits for the initialize answer without end, so a server that exits or stays
            // silent would hold every agent run: its exit or a timeout ends the wait.
            withTimeout(CONNECT_TIMEOUT_MS) {
                // A child of the timeout scope: if the process exits first, its exception cancels
                // connect and reaches the catch below.
                val exitWatch = launch {
                    process.onExit().await()
                    throw IllegalStateException("MCP server process exited with code ${process.exitValue()}")
                }
                // Cancelling the watcher after connect returns keeps a later exit from failing
                // this block.
                try { client.connect(transport) } finally { exitWatch.cancel() }
            }
        } catch (ex: Exception) {
            logger.warn("Failed to connect to MCP server '${config.name}': ${ex.message}", ex)
            stderrJob.cancel()
            runCatching { transport.close() }
            process.destroyForcibly()
            return null
        }

        val toolInfos = try {
            val toolRegistry = McpToolRegistryProvider.fromClient(client)
            val serverLabel = config.name.ifBlank { parsed.firstOrNull().orEmpty() }
            toolRegistry.tools.map { descriptor ->
                createToolInfo(key, serverLabel, descriptor.descriptor, client)
            }
        } catch (ex: Exception) {
            logger.warn("Failed to list MCP tools for '${config.name}': ${ex.message}", ex)
            stderrJob.cancel()
            runCatching { client.close() }
            runCatching { transport.close() }
            process.destroyForcibly()
            return null
        }

        // If two tools end up with the same qualified name, associateBy keeps the last one.
        val toolMap = toolInfos
            .associateBy { it.qualifiedName }

        return ServerHandle(
            key = key,
            config = config,
            process = process,
            client = client,
            transport = transport,
            stderrJob = stderrJob,
            tools = toolMap,
        )
    }

    private fun createToolInfo(
        serverKey: String,
        serverName: String,
        descriptor: ToolDescriptor,
        client: Client,
    ): McpToolInfo {
        val qualifiedName = buildQualifiedName(serverKey, serverName, descriptor.name)
        return McpToolInfo(
            serverKey = serverKey,
            serverDisplayName = serverName.ifBlank { "MCP Server" },
            qualifiedName = qualifiedName,
            descriptor = descriptor,
            client = client,
        )
    }

    /**
     * Example: server "My Server", tool "Read File" and a key whose hashCode is -1 give
     * "my_server_read_file_ffffffff".
     */
    private fun buildQualifiedName(serverKey: String, serverName: String, toolName: String): String {
        val serverSlug = slugify(serverName.ifBlank { "server" })
        val toolSlug = slugify(toolName.ifBlank { "tool" })
        // Hash of the server key keeps equally named tools of different servers apart
        val prefix = serverKey.hashCode().toUInt().toString(16)
        return "${serverSlug}_${toolSlug}_${prefix}"
    }

    private fun slugify(value: String): String {
        // The locale-dependent lowercase runs first; then every run of characters outside a-z and
        // 0-9 becomes one underscore. For example, "Git-Hub Tools!" gives "git_hub_tools", and a
        // name made only of other characters falls back to "mcp".
        val normalized = value.lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
        return normalized.ifBlank { "mcp" }
    }

    /**
     * A relative path is resolved against the project base path. Without a base path it stays
     * relative to the IDE's own working directory.
     */
    private fun resolveWorkingDirectory(raw: String): File? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        val direct = File(trimmed)
        if (direct.isAbsolute) {
            return direct
        }
        return project.basePath?.let { File(it, trimmed) } ?: direct
    }

    private suspend fun refreshToolsLocked(handle: ServerHandle) {
        // The label is derived from the command the same way as at start, so qualified names stay
        // stable across refreshes.
        val serverName = handle.config.name.ifBlank {
            ParametersListUtil.parse(handle.config.command, false, true).firstOrNull().orEmpty()
        }
        val toolInfos = try {
            val toolRegistry = McpToolRegistryProvider.fromClient(handle.client)
            toolRegistry.tools.map { descriptor ->
                createToolInfo(handle.key, serverName, descriptor.descriptor, handle.client)
            }
        } catch (ex: Exception) {
            logger.warn("Failed to refresh MCP tools for '${handle.config.name}': ${ex.message}", ex)
            return
        }
        // The map is replaced only after a full successful listing, never partly.
        handle.tools = toolInfos.associateBy { it.qualifiedName }
    }

    /**
     * The process's stdout is the client's input, and its stdin is the client's output.
     */
    private fun createTransport(process: Process): StdioClientTransport {
        return StdioClientTransport(
            input = process.inputStream.asSource().buffered(),
            output = process.outputStream.asSink().buffered()
        )
    }

    private fun configKey(index: Int, config: PluginSettingsState.McpServerConfig): String {
        // Every field is in the key, so editing any of them for an entry restarts that server.
        return "$index:${config.name}:${config.command}:${config.env}:${config.workingDirectory}"
    }

    /**
     * Example: the text "A = 1\n=x\nB\nC=d=e" gives {A=1, C=d=e}. A missing or leading '=' drops
     * the line, and a later duplicate key wins.
     */
    private fun parseEnv(text: String): Map<String, String> {
        return text.lines()
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    return@mapNotNull null
                }
                val idx = trimmed.indexOf('=')
                if (idx <= 0) {
                    return@mapNotNull null
                }
                val key = trimmed.substring(0, idx).trim()
                val value = trimmed.substring(idx + 1).trim()
                if (key.isEmpty()) null else key to value
            }
            .toMap()
    }

    override fun dispose() {
        // Cancelling the scope ends the stderr readers. runBlocking then waits for any running
        // listTools to release the lock before stopping the servers.
        scope.cancel()
        runBlocking {
            mutex.withLock {
                servers.values.forEach { it.stop() }
                servers.clear()
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
    }

    /**
     * tools is a var so refreshToolsLocked can swap in a new listing without rebuilding the
     * handle.
     */
    private data class ServerHandle(
        val key: String,
        val config: PluginSettingsState.McpServerConfig,
        val process: Process,
        val client: Client,
        val transport: StdioClientTransport,
        val stderrJob: Job,
        var tools: Map<String, McpToolInfo>,
    ) {
        fun isAlive(): Boolean = process.isAlive

        /**
         * Closes the client and transport first, then asks the process to end. It kills the
         * process forcibly if it is still running 200 ms later.
         */
        suspend fun stop() {
            stderrJob.cancel()
            runCatching { client.close() }
            runCatching { transport.close() }
            process.destroy()
            if (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
            }
        }
    }
}
