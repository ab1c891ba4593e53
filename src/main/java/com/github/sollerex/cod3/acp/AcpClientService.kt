/*
 * Starts external ACP agents as child processes and relays chat prompts, session settings and
 * sign-in to them through the ACP SDK. A call first goes through ensureConnection, which, under
 * one mutex, either reuses the live AcpConnection stored under a key built from the agent's
 * settings and session root, or starts a process with openConnection and stores it. Prompt events
 * flow from the SDK through PromptTurn into AcpStreamEvent callbacks. IdeClientSessionOperations
 * answers the agent's file and permission requests on the IDE side. The connections map,
 * lastConnectionKey and activeChatId are shared between the service's coroutines and the SDK
 * callbacks. untilProcessExit bounds each wait on the agent, and describeFailure and agentFailure
 * turn failures into readable errors.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientOperationsFactory
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.model.AcpCreatedSessionResponse
import com.agentclientprotocol.model.AcpWithMeta
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.McpServer
import com.agentclientprotocol.model.ModelId
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.PermissionOptionKind
import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.RequestPermissionOutcome
import com.agentclientprotocol.model.RequestPermissionResponse
import com.agentclientprotocol.model.SessionConfigId
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionConfigSelectOptions
import com.agentclientprotocol.model.SessionConfigValueId
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionModeId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallLocation
import com.agentclientprotocol.model.ToolCallStatus
import com.agentclientprotocol.model.ToolKind
import com.agentclientprotocol.model.WriteTextFileResponse
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.transport.StdioTransport
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Talks to external ACP agents for one project. An agent's command runs as a child process that
 * speaks JSON-RPC over stdio; one session is kept per agent and session root and reused by every
 * prompt until it is invalidated or the process ends. The agent's file requests are answered from
 * the project's documents, and its permission requests according to the chat's agent mode.
 */
@OptIn(UnstableApi::class)
@Service(Service.Level.PROJECT)
class AcpClientService(internal val project: Project) : Disposable {
    internal val logger = Logger.getInstance(AcpClientService::class.java)

    /**
     * SupervisorJob keeps one failed prompt from cancelling the others. Every connection scope is
     * created as a child of this job, so cancelling it in dispose also stops each connection's SDK
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("Cod3 ACP"))
    /**
     * Serialises ensureConnection, so two calls for the same agent and root cannot both start a
     * process; the second waits and then finds the first one's connection.
     */
    private val connectionMutex = Mutex()
    /**
     * Keyed by the NUL-joined key from ensureConnection. It is also read without the mutex by
     * invalidateSession, buildSessionControlsSnapshot and handleGlobalSessionNotification, which
     * is why a concurrent map is used.
     */
    private val connections = ConcurrentHashMap<String, AcpConnection>()

    /**
     * The key of the connection that ensureConnection returned last. It is cleared by
     * invalidateSession, and by dropConnection when the dropped connection was the one it named.
     */
    @Volatile
    private var lastConnectionKey: String? = null

    /**
     * The chat whose prompt ran last; file writes the agent asks for are recorded against it.
     */
    @Volatile
    internal var activeChatId: Int? = null
        private set

    /**
     * Sends one prompt and reports the turn through [onEvent], on a background thread. Cancelling
     * the returned job cancels the turn at the agent too.
     */
    fun sendPrompt(
        userMessage: String,
        chatIndex: Int,
        agentCommandOverride: String?,
        workspaceRootOverride: String?,
        onEvent: (AcpStreamEvent) -> Unit,
    ): Job {
        // This is set before the coroutine starts, so it already names this chat when the agent's
        // first file write of the turn arrives.
        activeChatId = chatIndex
        return scope.launch {
            // This stays null until a connection exists, so the catch blocks can tell whether
            // there is an agent to cancel or whose stderr can be examined.
            var connection: AcpConnection? = null
            try {
                // LENGTH is the prompt's length in characters; the metric is recorded even if
                // connecting fails afterwards.
                recordAcpMetric(
                    metricId = Metric.MetricID.ACP_PROMPT_SENT,
                    agentCommandOverride = agentCommandOverride,
                    metricParams = mapOf(
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                        Metric.MetricParams.LENGTH.key to userMessage.length.toString(),
                    )
                )
                val active = ensureConnection(agentCommandOverride, workspaceRootOverride)
                connection = active
                val turn = PromptTurn(active, agentCommandOverride, chatIndex, onEvent)
                // If the agent dies mid-turn, the loop ends with AgentExitedException instead of
                // waiting forever for events that will not come.
                untilProcessExit(active.process) {
                    // The flow becomes a channel owned by the untilProcessExit scope, so ending
                    // that scope also stops collecting the agent's events.
                    val events = active.session.prompt(listOf(ContentBlock.Text(userMessage))).produceIn(this)
                    while (true) {
                        val next = nextEvent(events)
                        // A closed result ends the turn. If the channel closed with a cause, that
                        // cause is rethrown so it goes through the failure path below rather than
                        // being reported as Completed.
                        if (next.isClosed) {
                            next.exceptionOrNull()?.let { throw it }
                            break
                        }
                        turn.handle(next.getOrThrow())
                    }
                }
                // A turn whose last updates were thought chunks would otherwise never report that
                // thought.
                turn.finishThought()
                onEvent(AcpStreamEvent.Completed)
            } catch (ex: CancellationException) {
                // The stop button cancels this job; the agent is told to stop the turn as well.
                connection?.let { active ->
                    withContext(NonCancellable) { runCatching { active.session.cancel() } }
                }
                // Rethrowing keeps the job cancelled; it is not turned into an Error event.
                throw ex
            } catch (ex: Throwable) {
                // With no connection (for example, no agent is selected), the error is reported as
                // it is. With one, stderr may replace it with an exit or sign-in message.
                val error = connection?.let { describeFailure(ex, it) } ?: ex
                // Only a dead agent's connection is dropped and closed, so the next prompt starts
                // a new process. A live one stays for reuse after an ordinary failure.
                connection?.takeUnless { it.process.isAlive }?.let(::dropConnection)
                recordAcpMetric(
                    metricId = Metric.MetricID.ACP_PROMPT_FAILED,
                    agentCommandOverride = agentCommandOverride,
                    metricParams = mapOf(Metric.MetricParams.ERROR.key to metricErrorValue(error))
                )
                // Auth-required failures are counted on top of ACP_PROMPT_FAILED, so sign-in
                // problems can be told apart from other errors.
                if (AcpAuthErrorParser.findAuthenticationRequiredMessage(error) != null) {
                    recordAcpMetric(Metric.MetricID.ACP_AUTH_REQUIRED, agentCommandOverride, emptyMap())
                }
                logger.warn("ACP prompt failed", error)
                onEvent(AcpStreamEvent.Error(error))
            }
        }
    }

    /**
     * Non-suspending form for the chat: opens (or reuses) the session and hands its controls to
     * [onComplete] on a background thread.
     */
    fun loadSessionControls(
        agentKey: String?,
        sessionRoot: String?,
        onComplete: (AcpSessionControlsSnapshot?, Throwable?) -> Unit,
    ): Job = scope.launch {
        // Hands the work to the overload with named agentCommandOverride and sessionRootOverride
        // parameters, inside this service's scope, so the job is cancelled on dispose.
        loadSessionControls(
            onComplete = onComplete,
            agentCommandOverride = agentKey,
            sessionRootOverride = sessionRoot,
        )
    }

    /**
     * Sets one mode, model or config option of the session and reports the controls as they are
     * afterwards. A null value changes nothing.
     */
    fun applySessionControlSelection(
        kind: AcpSessionSelectControlKind,
        controlId: String,
        value: String?,
        agentKey: String?,
        sessionRoot: String?,
        onComplete: (AcpSessionControlsSnapshot?, Throwable?) -> Unit,
    ): Job = scope.launch {
        // runCatching gathers failures of both connecting and changing the setting into one
        // result, so onComplete is called in either case.
        val result = runCatching {
            val connection = ensureConnection(agentKey, sessionRoot)
            val session = connection.session
            // With a null value the session is still opened or reused, and a fresh snapshot is
            // returned without changing anything.
            if (value != null) untilProcessExit(connection.process) {
                when (kind) {
                    AcpSessionSelectControlKind.MODE -> {
                        session.setMode(SessionModeId(value))
                        // The override is remembered because the agent may not report the new mode
                        // back. buildSessionControlsSnapshot prefers it, and a CurrentModeUpdate
                        // from the agent clears it.
                        connection.modeOverride = value
                    }
                    AcpSessionSelectControlKind.MODEL -> {
                        session.setModel(ModelId(value))
                        // Nothing shown clears the model override except replacing the connection,
                        // so it wins over the session's reported model until then.
                        connection.modelOverride = value
                    }
                    AcpSessionSelectControlKind.CONFIG_OPTION -> {
                        // Config options keep no override: the next snapshot reads them from the
                        // raw JSON the agent sent, or from the SDK.
                        session.setConfigOption(SessionConfigId(controlId), SessionConfigValueId(value))
                    }
                }
            }
            buildSessionControlsSnapshot(session)
        }
        // runCatching also catches cancellation; rethrowing it means a cancelled job neither
        // records a metric nor calls onComplete.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        recordAcpMetric(
            metricId = if (result.isSuccess) {
                Metric.MetricID.ACP_SESSION_CONTROL_CHANGED
            } else {
                Metric.MetricID.ACP_SESSION_CONTROL_CHANGE_FAILED
            },
            agentCommandOverride = agentKey,
            metricParams = buildMap {
                put(Metric.MetricParams.SECTION.key, kind.name)
                // A null value is recorded as an empty string.
                put(Metric.MetricParams.VALUE.key, value.orEmpty())
                result.exceptionOrNull()?.let { put(Metric.MetricParams.ERROR.key, metricErrorValue(it)) }
            }
        )
        // Exactly one of the two arguments is non-null: the snapshot on success, the error on
        // failure.
        onComplete(result.getOrNull(), result.exceptionOrNull())
    }

    /**
     * Starts the agent afresh and lets it sign in: a method the agent offers is used even when it
     * needs the user (the agent opens its own login), and a failure is reported to [onComplete].
     */
    fun authenticateAgent(
        agentKey: String?,
        sessionRoot: String?,
        onComplete: (Throwable?) -> Unit,
    ) {
        // The job is not returned, so this sign-in can only be stopped by disposing the service.
        scope.launch {
            recordAcpMetric(Metric.MetricID.ACP_AUTH_STARTED, agentKey, emptyMap())
            val error = try {
                // forceNew replaces even a live connection, so the agent is started again.
                // allowInteractiveAuth is also passed as authFailureIsFatal, so a failed sign-in
                // makes this call fail instead of being logged and skipped.
                ensureConnection(agentKey, sessionRoot, forceNew = true, allowInteractiveAuth = true)
                null
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                ex
            }
            recordAcpMetric(
                metricId = if (error == null) Metric.MetricID.ACP_AUTH_SUCCEEDED else Metric.MetricID.ACP_AUTH_FAILED,
                agentCommandOverride = agentKey,
                metricParams = error?.let { mapOf(Metric.MetricParams.ERROR.key to metricErrorValue(it)) }.orEmpty()
            )
            onComplete(error)
        }
    }

    /**
     * Ends every agent process of this project; the next prompt starts a new session.
     */
    fun invalidateSession() {
        // The values are copied and the map is cleared before closing. Lookups made after this
        // point no longer find connections that are being shut down.
        val closing = connections.values.toList()
        connections.clear()
        lastConnectionKey = null
        closing.forEach { it.close() }
        // The metric is recorded only when at least one connection was closed; COUNT is how many.
        if (closing.isNotEmpty()) {
            recordAcpMetric(
                metricId = Metric.MetricID.ACP_SESSION_INVALIDATED,
                agentCommandOverride = null,
                metricParams = mapOf(Metric.MetricParams.COUNT.key to closing.size.toString())
            )
        }
    }

    /**
     * The context usage the agent last reported for the session used last, if it reported any.
     */
    fun currentSessionUsageSnapshot(): AcpSessionUsageSnapshot? =
        lastConnectionKey?.let { connections[it] }?.usage?.get()

    /**
     * Refreshes the model catalog that the managed OpenCode config lists its Cloud.ru models from;
     * failures are only logged.
     */
    fun refreshOpenCodeModelsSafely() {
        // Only exceptions thrown by the call itself are caught here; the refresh runs without
        // interactive prompts.
        try {
            KoogModelCatalog.refreshModelsAsync(settings = PluginSettingsState.getInstance(), interactive = false)
        } catch (ex: Exception) {
            logger.warn("Refreshing the OpenCode model list failed", ex)
        }
    }

    override fun dispose() {
        // Processes are ended first. Cancelling the scope then stops running prompts and, through
        // the parent job, every connection scope.
        invalidateSession()
        scope.cancel()
    }

    /**
     * Exposes the session of the reused or new connection to code elsewhere in the module, with
     * the same reuse rules as ensureConnection.
     */
    internal suspend fun ensureSession(
        agentCommandOverride: String?,
        sessionRootOverride: String?,
    ): ClientSession = ensureConnection(agentCommandOverride, sessionRootOverride).session

    /**
     * Reuses the live connection for the agent and root, or starts one. [agentCommandOverride]
     * carries the agent's id key; null means the agent selected in settings.
     */
    private suspend fun ensureConnection(
        agentCommandOverride: String?,
        sessionRootOverride: String?,
        forceNew: Boolean = false,
        allowInteractiveAuth: Boolean = false,
    ): AcpConnection = connectionMutex.withLock {
        // Settings are read on every call, so edits on the settings page apply to the next
        // connection lookup.
        val settings = PluginSettingsState.getInstance()
        // A null override falls back to the preferred chat agent from settings. The exception is
        // thrown when neither names an agent that selectedAcpAgent can find.
        val agent = AcpRegistrySupport.selectedAcpAgent(settings, agentCommandOverride ?: settings.preferredChatAgent)
            ?: throw IllegalStateException("No ACP agent is selected. Add one on the Agents settings page.")
        val sessionRoot = resolveSessionRoot(agent, sessionRootOverride)
        // A NUL character joins the parts. Changing the agent's command, env lines, working
        // directory or the session root gives a new key and therefore a new process. The old entry
        // stays in the map until it is invalidated or dropped.
        val key = listOf(agent.id, agent.command, agent.env, agent.workingDirectory, sessionRoot).joinToString("\u0000")
        val existing = connections[key]
        // A dead process falls through even without forceNew, so it is dropped and replaced here.
        if (existing != null && !forceNew && existing.process.isAlive) {
            lastConnectionKey = key
            recordAcpMetric(Metric.MetricID.ACP_SESSION_REUSED, agentCommandOverride, emptyMap())
            return@withLock existing
        }
        // The stale or forced-out connection is closed before its replacement starts, so two
        // processes for one key never run side by side.
        existing?.let(::dropConnection)
        // This runs while holding the mutex, so other callers wait through the whole start-up,
        // sign-in included.
        val connection = openConnection(key, agent, sessionRoot, settings, allowInteractiveAuth)
        connections[key] = connection
        lastConnectionKey = key
        recordAcpMetric(
            metricId = Metric.MetricID.ACP_SESSION_CREATED,
            agentCommandOverride = agentCommandOverride,
            metricParams = mapOf(Metric.MetricParams.REGISTRY_ID.key to agent.registryId)
        )
        connection
    }

    private fun resolveSessionRoot(agent: PluginSettingsState.AcpAgentConfig, sessionRootOverride: String?): String {
        // Order of choice: the caller's root, then the agent's configured root, then the project's
        // base path, then the JVM's working directory. A blank value counts as missing; for
        // example, an override of "  " falls through to the agent's root.
        val raw = sessionRootOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: agent.sessionRoot.trim().takeIf { it.isNotEmpty() }
            ?: project.basePath
            ?: System.getProperty("user.dir")
        // Normalising makes "/work/a/../b" and "/work/b" the same root, and so the same connection
        // key.
        return Paths.get(raw).toAbsolutePath().normalize().toString()
    }

    /**
     * Starts the agent process and opens its session. The process gets the agent's env lines (for
     * managed OpenCode, synced with the provider settings first) and runs in its working
     * directory, or the session root when none is set.
     */
    private suspend fun openConnection(
        key: String,
        agent: PluginSettingsState.AcpAgentConfig,
        sessionRoot: String,
        settings: PluginSettingsState,
        allowInteractiveAuth: Boolean,
    ): AcpConnection {
        // The command is split into arguments, with quotes keeping spaces inside one argument. A
        // command that is only blanks gives an empty list and fails below.
        val commandLine = ParametersListUtil.parse(agent.command.trim())
        if (commandLine.isEmpty()) {
            throw IllegalStateException("The ACP agent '${agent.name}' has no command.")
        }
        // This is a var because a managed OpenCode agent swaps in the map returned by
        // syncManagedOpenCodeRuntime.
        var environment: Map<String, String> = parseEnvLines(agent.env)
        if (OpenCodeOnboardingSupport.isManagedOpenCodeAgent(agent)) {
            environment = OpenCodeOnboardingSupport.syncManagedOpenCodeRuntime(settings, environment)
        }
        // An empty working directory means the process starts in the session root.
        val workingDirectory = agent.workingDirectory.trim().ifEmpty { sessionRoot }
        logger.info("Starting ACP agent '${agent.name}': ${agent.command} (in $workingDirectory)")
        // ProcessBuilder starts from the IDE's own environment, and the agent's lines are added on
        // top, replacing variables with the same name.
        val process = withContext(Dispatchers.IO) {
            ProcessBuilder(commandLine)
                .directory(File(workingDirectory))
                .apply { environment().putAll(environment) }
                .start()
        }
        // Filled by the stderr thread. It is read here and in stderrLines while locked on the
        // deque itself, and each read takes a copy.
        val stderrBuffer = ArrayDeque<String>()
        // As a daemon thread it cannot keep the IDE from exiting. Read errors, such as those after
        // the process is destroyed, are swallowed.
        val stderrReader = thread(isDaemon = true, name = "Cod3 ACP stderr: ${agent.name}") {
            runCatching { readStderr(process, stderrBuffer) }
        }
        // The parent is the service's job, so dispose reaches it. Cancelling this scope on close
        // stops only this connection's coroutines.
        val connectionScope = CoroutineScope(
            SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.IO + CoroutineName("Cod3 ACP ${agent.name}")
        )
        // The agent's stdout passes through AcpConfigOptionsStream before reaching the transport,
        // and that stream can store a config options array here via rawConfigOptions::set.
        val rawConfigOptions = AtomicReference<JsonArray?>(null)
        // The transport reads the agent's stdout and writes to its stdin. A blank agent name is
        // replaced by "acp-agent" as the transport's name.
        val transport = StdioTransport(
            connectionScope,
            Dispatchers.IO,
            AcpConfigOptionsStream(process.inputStream, rawConfigOptions::set).asSource().buffered(),
            process.outputStream.asSink().buffered(),
            agent.name.ifBlank { "acp-agent" },
        )
        val protocol = Protocol(connectionScope, transport)
        // Shared by the session's notification handling and by PromptTurn.reportUsage;
        // currentSessionUsageSnapshot reads it.
        val usage = AtomicReference<AcpSessionUsageSnapshot?>(null)
        val session = try {
            // The protocol must be started before session creation sends requests.
            // untilProcessExit makes an agent that exits during start-up fail within the grace
            // period.
            protocol.start()
            untilProcessExit(process) {
                // processEnvironment is the environment the child actually got: the IDE's
                // variables with the agent's lines overriding them. authFailureIsFatal is true
                // only for authenticateAgent.
                createConnectionSession(
                    client = Client(protocol),
                    processEnvironment = System.getenv() + environment,
                    authFailureIsFatal = allowInteractiveAuth,
                    allowInteractiveAuth = allowInteractiveAuth,
                    settings = settings,
                    sessionCwd = sessionRoot,
                    sessionUsageSnapshot = usage,
                )
            }
        } catch (ex: Throwable) {
            // The last stderr lines of an agent that died are still being read.
            if (!process.isAlive) stderrReader.join(STDERR_DRAIN_MILLIS)
            // The copy is taken under the deque's lock, because the reader thread may still be
            // appending.
            val lines = synchronized(stderrBuffer) { stderrBuffer.toList() }
            // The process, protocol and scope are closed before the error leaves, so a failed
            // start leaves nothing running.
            closeQuietly(protocol, connectionScope, process)
            // Cancellation passes through unwrapped, so the caller's coroutine ends as cancelled.
            if (ex is CancellationException) throw ex
            throw agentFailure(ex, agent, process, lines)
        }
        return AcpConnection(key, agent, process, connectionScope, protocol, session, stderrBuffer, stderrReader, usage, rawConfigOptions)
    }

    /**
     * remove(key, value) deletes the entry only if it still holds this very connection, so a newer
     * connection under the same key is kept.
     */
    private fun dropConnection(connection: AcpConnection) {
        connections.remove(connection.key, connection)
        // The last key is cleared only when nothing is stored under it any more.
        if (lastConnectionKey == connection.key && !connections.containsKey(connection.key)) {
            lastConnectionKey = null
        }
        connection.close()
    }

    /**
     * Runs [block] until it ends or the agent process exits, whichever comes first; the SDK
     * itself keeps waiting for answers from a process that has gone. What the agent wrote before
     * it exited is still handled during a short grace period.
     */
    private suspend fun <T> untilProcessExit(process: Process, block: suspend CoroutineScope.() -> T): T =
        coroutineScope {
            // onExit() completes when the process ends. After the grace delay the watcher throws,
            // which fails the coroutineScope and cancels block. For example, if the agent exits
            // while block is still waiting, the scope fails 500 ms later with the exit code.
            val watcher = launch {
                process.onExit().await()
                delay(EXIT_GRACE_MILLIS)
                throw AgentExitedException(process.exitValue())
            }
            // The finally cancels the watcher when block ends first, so coroutineScope can return
            // without waiting for the process to exit.
            try {
                block()
            } finally {
                watcher.cancel()
            }
        }

    /**
     * For a dead process, this waits up to STDERR_DRAIN_MILLIS for the reader thread, so the final
     * stderr lines are in the message.
     */
    private fun describeFailure(error: Throwable, connection: AcpConnection): Throwable {
        if (!connection.process.isAlive) connection.stderrReader.join(STDERR_DRAIN_MILLIS)
        val lines = connection.stderrLines()
        // A live agent with no sign-in request in stderr keeps the original error. Anything else
        // is rewritten by agentFailure.
        if (connection.process.isAlive && AcpAuthErrorParser.findAuthenticationRequiredMessage(lines) == null) {
            return error
        }
        return agentFailure(error, connection.agent, connection.process, lines)
    }

    /**
     * Makes a failure readable in the chat: an authentication request found in the agent's stderr
     * wins, then the exit of the process with its last stderr lines; otherwise the error stays.
     */
    private fun agentFailure(
        error: Throwable,
        agent: PluginSettingsState.AcpAgentConfig,
        process: Process,
        stderrLines: List<String>,
    ): Throwable {
        // A blank agent name is replaced by its command in the message.
        val agentName = agent.name.ifBlank { agent.command }
        AcpAuthErrorParser.findAuthenticationRequiredMessage(stderrLines)?.let { authMessage ->
            val redirect = AcpAuthErrorParser.findAuthenticationRedirectUrl(stderrLines)
            // The redirect address is appended only when the auth message does not already contain
            // it.
            val message = if (redirect == null || authMessage.contains(redirect)) authMessage else "$authMessage $redirect"
            return IllegalStateException(message, error)
        }
        // Without an auth message, a live process gives no extra information, so the error is
        // returned unchanged.
        if (process.isAlive) return error
        // The process has already exited here, so waitFor returns at once. runCatching covers an
        // interrupted wait, in which case the code is left out of the message.
        val exitCode = runCatching { process.waitFor(); process.exitValue() }.getOrNull()
        // For example, with stderr "a" and "b" and exit code 1, the message is "ACP agent 'X'
        // exited with code 1." followed by a new line and "a\nb". At most STDERR_LINES_IN_ERRORS
        // lines are kept.
        val tail = stderrLines.takeLast(STDERR_LINES_IN_ERRORS).joinToString("\n")
        val message = buildString {
            append("ACP agent '").append(agentName).append("' exited")
            exitCode?.let { append(" with code ").append(it) }
            append('.')
            if (tail.isNotBlank()) append('\n').append(tail)
        }
        return IllegalStateException(message, error)
    }

    internal suspend fun authenticateWithAgentIfNeeded(
        client: Client,
        processEnvironment: Map<String, String>,
        soft: Boolean,
        allowInteractiveAuth: Boolean,
        forceInteractiveAuth: Boolean,
    ) {
        // A method whose credential the process already has in its env runs without the user. A
        // method that needs the user is used only when interactive sign-in is allowed, and wins
        // over the env method only when forced. Otherwise nothing is called here: an agent that
        // needs a sign-in refuses the session, and the chat offers its Authenticate button.
        val methods = runCatching { client.agentInfo.authMethods }.getOrNull().orEmpty()
        // An agent that offers no methods, or whose info cannot be read, is not asked to
        // authenticate.
        if (methods.isEmpty()) return
        val fromEnvironment = methods.firstOrNull { hasCredentialInEnvironment(it, processEnvironment) }
        // The interactive candidate is the first method the agent lists, and only when interactive
        // sign-in is allowed.
        val interactive = methods.firstOrNull()?.takeIf { allowInteractiveAuth }
        // Example: the methods are [login, my-token] and MY_TOKEN is set. Without forcing,
        // my-token is used; forced, login is used, if interactive sign-in is allowed. With neither
        // candidate, nothing is called.
        val method = (if (forceInteractiveAuth) interactive ?: fromEnvironment else fromEnvironment ?: interactive)
            ?: return
        try {
            client.authenticate(method.id)
            logger.info("ACP agent authenticated with method '${method.id.value}'")
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // In soft mode a failed sign-in is only logged and session creation carries on.
            // Otherwise the failure propagates to the caller.
            if (!soft) throw ex
            logger.warn("ACP authentication with '${method.id.value}' failed; continuing without it", ex)
        }
    }

    private fun hasCredentialInEnvironment(method: AuthMethod, environment: Map<String, String>): Boolean {
        // Variables set to blank values do not count as credentials.
        val keys = environment.filterValues { it.isNotBlank() }.keys
        if (keys.isEmpty()) return false
        // "gemini-api-key" names GEMINI_API_KEY; a description may also name the variable.
        val fromId = method.id.value.uppercase().replace(Regex("[^A-Z0-9]+"), "_")
        // Names are taken from the method's name and description, for example ACME_TOKEN in "Set
        // ACME_TOKEN first".
        val named = ENV_NAME_REGEX.findAll(listOfNotNull(method.name, method.description).joinToString(" "))
            .map { it.value }
            .toSet()
        return fromId in keys || named.any { it in keys }
    }

    internal fun buildMcpServers(settings: PluginSettingsState): List<McpServer> {
        // The migration runs before mcpServers is read, so servers are taken from the migrated
        // list.
        settings.ensureMcpServersMigrated()
        return settings.mcpServers.mapNotNull { server ->
            val commandLine = ParametersListUtil.parse(server.command.trim(), false, true)
            // A server with an empty command has no executable and is left out of the list.
            val executable = commandLine.firstOrNull() ?: return@mapNotNull null
            // A blank name becomes the executable's file name, so "/usr/bin/node" is named "node".
            // Arguments are everything after the executable, and env lines are parsed with
            // parseEnvLines.
            McpServer.Stdio(
                server.name.ifBlank { File(executable).name },
                executable,
                commandLine.drop(1),
                parseEnvLines(server.env).map { (name, value) -> EnvVariable(name, value) },
            )
        }
    }

    internal fun handleGlobalSessionNotification(
        notification: SessionUpdate,
        sessionUsageSnapshot: AtomicReference<AcpSessionUsageSnapshot?>,
    ) {
        // Usage in the notification's _meta updates the snapshot of the connection that owns this
        // reference.
        usageFromMeta((notification as? AcpWithMeta)?._meta)?.let(sessionUsageSnapshot::set)
        if (notification is SessionUpdate.CurrentModeUpdate) {
            // The notification carries no connection, so the connection is found through the
            // identity of its usage reference. Clearing modeOverride lets the snapshot show the
            // mode the agent reports.
            connections.values.firstOrNull { it.usage === sessionUsageSnapshot }?.modeOverride = null
        }
        logger.debug("ACP notification outside a prompt: ${notification::class.simpleName}")
    }

    /**
     * The session's mode, model and select config options, with the values last set from here
     * where the agent does not report them back.
     */
    internal fun buildSessionControlsSnapshot(session: ClientSession): AcpSessionControlsSnapshot {
        // Found by session identity. For a session that is not in the map, the overrides are
        // ignored and only the agent's values are used.
        val connection = connections.values.firstOrNull { it.session === session }
        // The mode control is shown only when the session supports modes and lists at least one.
        val mode = if (session.modesSupported && session.availableModes.isNotEmpty()) {
            AcpSessionSelectControl(
                kind = AcpSessionSelectControlKind.MODE,
                id = "mode",
                name = "Mode",
                currentValue = connection?.modeOverride ?: session.currentMode.value.value,
                options = session.availableModes.map { AcpSessionSelectOption(it.id.value, it.name, it.description) },
            )
        } else {
            null
        }
        // The model control follows the same rule as the mode control, with modelOverride taking
        // priority over the session's current model.
        val model = if (session.modelsSupported && session.availableModels.isNotEmpty()) {
            AcpSessionSelectControl(
                kind = AcpSessionSelectControlKind.MODEL,
                id = "model",
                name = "Model",
                currentValue = connection?.modelOverride ?: session.currentModel.value.value,
                options = session.availableModels.map { AcpSessionSelectOption(it.modelId.value, it.name, it.description) },
            )
        } else {
            null
        }
        // The agent's raw config JSON takes priority over the SDK's parsed list. An empty but
        // present array yields an empty list, and the SDK list is then not consulted.
        val configOptions = connection?.rawConfigOptions?.get()?.let(::selectConfigOptions)
            ?: sdkConfigOptions(session)
        return AcpSessionControlsSnapshot(mode = mode, model = model, configOptions = configOptions)
    }

    /**
     * Only Select options are shown. Grouped choices are flattened into one list, each choice
     * carrying its group's name.
     */
    private fun sdkConfigOptions(session: ClientSession): List<AcpSessionSelectControl> =
        if (session.configOptionsSupported) {
            session.configOptions.value.filterIsInstance<SessionConfigOption.Select>().map { option ->
                AcpSessionSelectControl(
                    kind = AcpSessionSelectControlKind.CONFIG_OPTION,
                    id = option.id.value,
                    name = option.name,
                    description = option.description,
                    currentValue = option.currentValue.value,
                    options = when (val choices = option.options) {
                        is SessionConfigSelectOptions.Flat -> choices.options.map {
                            AcpSessionSelectOption(it.value.value, it.name, it.description)
                        }
                        is SessionConfigSelectOptions.Grouped -> choices.groups.flatMap { group ->
                            group.options.map { AcpSessionSelectOption(it.value.value, it.name, it.description, group.name) }
                        }
                    },
                )
            }
        } else {
            emptyList()
        }

    internal fun recordAcpMetric(
        metricId: Metric.MetricID,
        agentCommandOverride: String?,
        metricParams: Map<String, String>,
    ) {
        // runCatching keeps metric failures from ever reaching the caller; they are logged at
        // debug level.
        runCatching {
            // ROUTE and AGENT come first, so a metricParams entry with the same key replaces them;
            // a null agent is recorded as "default".
            MetricService.getInstance().collect(
                metricId,
                mapOf(
                    Metric.MetricParams.ROUTE.key to "acp",
                    Metric.MetricParams.AGENT.key to (agentCommandOverride ?: "default"),
                ) + metricParams
            )
        }.onFailure { logger.debug("ACP metric ${metricId.name} not recorded: ${it.message}") }
    }

    /**
     * The first non-blank message anywhere in the cause tree, else the class name, at most 300
     * characters.
     */
    internal fun metricErrorValue(throwable: Throwable): String =
        (throwable.walkThrowableTree().firstNotNullOfOrNull { it.message?.trim()?.takeIf(String::isNotEmpty) }
            ?: throwable.javaClass.simpleName).take(300)

    /**
     * Turns the events of one prompt into chat events. Thought chunks are gathered into one
     * "thinking" tool call that is reported once the agent moves on.
     */
    private inner class PromptTurn(
        private val connection: AcpConnection,
        private val agentCommandOverride: String?,
        private val chatIndex: Int,
        private val onEvent: (AcpStreamEvent) -> Unit,
    ) {
        // Kept per turn in the order calls first appeared. The stored snapshot lets partial
        // ToolCallUpdates keep the fields they omit.
        private val toolCalls = LinkedHashMap<String, AcpToolCallSnapshot>()
        // Thought text of the current run. It is emptied by finishThought, and the next chunk then
        // starts a new run.
        private val thought = StringBuilder()
        // Set when the first chunk of a run arrives, and used as the thought's createdAt and
        // inside its id.
        private var thoughtStartedAt = 0L
        // Counts finished thoughts in this turn, so two runs that start in the same millisecond
        // still get different ids.
        private var thoughtCount = 0

        fun handle(event: Event) {
            when (event) {
                is Event.SessionUpdateEvent -> handleUpdate(event.update)
                is Event.PromptResponseEvent -> {
                    // The final response's _meta can carry the turn's context usage too.
                    reportUsage(event.response._meta)
                    logger.debug("ACP turn ended: ${event.response.stopReason}")
                }
            }
        }

        private fun handleUpdate(update: SessionUpdate) {
            // Usage in any update's _meta is reported before the update itself is handled.
            reportUsage((update as? AcpWithMeta)?._meta)
            when (update) {
                is SessionUpdate.AgentThoughtChunk -> {
                    // Non-text thought content yields null and is ignored without starting a run.
                    val text = contentText(update.content) ?: return
                    if (thought.isEmpty()) thoughtStartedAt = System.currentTimeMillis()
                    thought.append(text)
                }
                is SessionUpdate.AgentMessageChunk -> {
                    // An open thought is reported before the answer text, so the chat shows the
                    // thinking first.
                    finishThought()
                    // Empty message chunks are not sent to the chat.
                    contentText(update.content)?.takeIf { it.isNotEmpty() }?.let {
                        onEvent(AcpStreamEvent.AgentContentText(it))
                    }
                }
                is SessionUpdate.ToolCall -> {
                    finishThought()
                    val id = update.toolCallId.value
                    val now = System.currentTimeMillis()
                    val snapshot = AcpToolCallSnapshot(
                        id = id,
                        name = toolName(update.kind),
                        title = update.title,
                        status = statusText(update.status) ?: "pending",
                        arguments = toolArguments(update.rawInput, update.locations),
                        output = toolOutput(update.content, update.rawOutput),
                        createdAt = toolCalls[id]?.createdAt ?: now,
                        updatedAt = now,
                    )
                    // The metric counts each tool call id once per turn, however often the agent
                    // resends it.
                    if (id !in toolCalls) {
                        recordAcpMetric(
                            metricId = Metric.MetricID.ACP_TOOL_CALL,
                            agentCommandOverride = agentCommandOverride,
                            metricParams = mapOf(
                                Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                                Metric.MetricParams.VALUE.key to (snapshot.name ?: ""),
                            )
                        )
                    }
                    report(snapshot, update.status)
                }
                is SessionUpdate.ToolCallUpdate -> {
                    finishThought()
                    val id = update.toolCallId.value
                    val now = System.currentTimeMillis()
                    val previous = toolCalls[id]
                    val snapshot = AcpToolCallSnapshot(
                        id = id,
                        name = update.kind?.let(::toolName) ?: previous?.name ?: "tool",
                        title = update.title ?: previous?.title,
                        status = statusText(update.status) ?: previous?.status ?: "pending",
                        arguments = if (update.rawInput != null || update.locations != null) {
                            toolArguments(update.rawInput, update.locations)
                        } else {
                            previous?.arguments.orEmpty()
                        },
                        output = if (update.content != null || update.rawOutput != null) {
                            toolOutput(update.content, update.rawOutput)
                        } else {
                            previous?.output.orEmpty()
                        },
                        createdAt = previous?.createdAt ?: now,
                        updatedAt = now,
                    )
                    report(snapshot, update.status)
                }
                is SessionUpdate.PlanUpdate -> {
                    finishThought()
                    onEvent(
                        AcpStreamEvent.PlanUpdate(
                            update.entries.mapIndexed { index, entry ->
                                PlanEntryView(index + 1, entry.content, entry.status, entry.priority)
                            }
                        )
                    )
                }
                is SessionUpdate.CurrentModeUpdate -> connection.modeOverride = null
                else -> Unit
            }
        }

        private fun report(snapshot: AcpToolCallSnapshot, status: ToolCallStatus?) {
            toolCalls[snapshot.id] = snapshot
            // Only COMPLETED and FAILED are final. An update with no status is reported as not
            // final, even if the call had completed before.
            val final = status == ToolCallStatus.COMPLETED || status == ToolCallStatus.FAILED
            onEvent(AcpStreamEvent.ToolCallUpdate(snapshot, final))
        }

        fun finishThought() {
            // Without collected text, nothing is reported and the counter does not move.
            if (thought.isEmpty()) return
            val now = System.currentTimeMillis()
            thoughtCount += 1
            val snapshot = AcpToolCallSnapshot(
                id = "acp-thought-$chatIndex-$thoughtStartedAt-$thoughtCount",
                name = "thinking",
                title = "Thinking",
                status = "completed",
                arguments = mapOf("thought" to thought.toString()),
                createdAt = thoughtStartedAt,
                updatedAt = now,
            )
            // The buffer is cleared before the event is sent, so the next chunk starts a new run
            // with a new start time.
            thought.setLength(0)
            onEvent(AcpStreamEvent.ToolCallUpdate(snapshot, true))
        }

        private fun reportUsage(meta: JsonElement?) {
            val usage = usageFromMeta(meta) ?: return
            // The usage is stored on the connection for currentSessionUsageSnapshot and also sent
            // to the chat.
            connection.usage.set(usage)
            onEvent(AcpStreamEvent.UsageUpdate(usage))
        }
    }

    /**
     * The factory the SDK asks for the client side of each new session.
     */
    internal class IdeClientOperationsFactory(
        private val project: Project,
        private val activeChatIdProvider: () -> Int?,
        private val permissionModeProvider: () -> PermissionMode,
        private val onGlobalSessionNotification: (SessionUpdate) -> Unit,
    ) : ClientOperationsFactory {
        /**
         * A new operations object is made for each session. The providers are called on each
         * request, so mode and chat changes apply to later requests.
         */
        override suspend fun createClientOperations(
            sessionId: SessionId,
            sessionResponse: AcpCreatedSessionResponse,
        ): ClientSessionOperations = IdeClientSessionOperations(
            project,
            activeChatIdProvider,
            permissionModeProvider,
            onGlobalSessionNotification,
        )
    }

    /**
     * The IDE side of one session: text files are read from the project's documents (unsaved
     * edits included) and written through them, and permission requests follow [PermissionMode].
     */
    private class IdeClientSessionOperations(
        private val project: Project,
        private val activeChatIdProvider: () -> Int?,
        private val permissionModeProvider: () -> PermissionMode,
        private val onGlobalSessionNotification: (SessionUpdate) -> Unit,
    ) : ClientSessionOperations {
        private val logger = Logger.getInstance(AcpClientService::class.java)

        override suspend fun requestPermissions(
            toolCall: SessionUpdate.ToolCallUpdate,
            permissions: List<PermissionOption>,
            _meta: JsonElement?,
        ): RequestPermissionResponse {
            // The mode is read on every request, so switching the chat's mode affects the next
            // request at once.
            val mode = permissionModeProvider()
            val allow = when (mode) {
                PermissionMode.ALLOW -> true
                // A tool call with no kind is not in READ_ONLY_KINDS, so it is rejected in this
                // mode.
                PermissionMode.READ_ONLY -> toolCall.kind in READ_ONLY_KINDS
                // Read-like kinds skip the dialog; any other kind waits for the user's answer.
                PermissionMode.ASK -> toolCall.kind in READ_ONLY_KINDS || askUser(toolCall)
            }
            val wanted = if (allow) {
                // "Once" is preferred over "always" in both directions, so a single answer is not
                // turned into a standing rule when the agent also offers the single choice.
                listOf(PermissionOptionKind.ALLOW_ONCE, PermissionOptionKind.ALLOW_ALWAYS)
            } else {
                listOf(PermissionOptionKind.REJECT_ONCE, PermissionOptionKind.REJECT_ALWAYS)
            }
            // The first wanted kind that the agent actually offers is picked. For example, with
            // [allow_always, reject_once] offered and the request allowed, allow_always is chosen.
            // If none is offered, the outcome is Cancelled.
            val option = wanted.firstNotNullOfOrNull { kind -> permissions.firstOrNull { it.kind == kind } }
            logger.info(
                "ACP permission for '${toolCall.title ?: toolCall.toolCallId.value}' in $mode: " +
                    (option?.name ?: "cancelled")
            )
            val outcome = option?.let { RequestPermissionOutcome.Selected(it.optionId) } ?: RequestPermissionOutcome.Cancelled
            return RequestPermissionResponse(outcome)
        }

        /**
         * The dialog is shown on the UI thread through invokeAndWait, which blocks this IO thread
         * until the user answers.
         */
        private suspend fun askUser(toolCall: SessionUpdate.ToolCallUpdate): Boolean = withContext(Dispatchers.IO) {
            val message = buildString {
                append("The ACP agent asks to run: ")
                append(toolCall.title ?: toolCall.kind?.name?.lowercase() ?: toolCall.toolCallId.value)
                toolCall.locations?.takeIf { it.isNotEmpty() }?.let { locations ->
                    append("\n\n")
                    append(locations.joinToString("\n") { it.path })
                }
                toolCall.rawInput?.let { input ->
                    append("\n\n")
                    // Raw input is cut to 600 characters to keep the dialog readable.
                    append(input.toString().take(600))
                }
            }
            var allowed = false
            try {
                // allowed stays false if the dialog is closed without choosing Allow.
                ApplicationManager.getApplication().invokeAndWait {
                    allowed = Messages.showYesNoDialog(
                        project,
                        message,
                        "ACP Agent Permission",
                        "Allow",
                        "Reject",
                        Messages.getQuestionIcon(),
                    ) == Messages.YES
                }
            } catch (ex: Exception) {
                // Without a way to ask (e.g. no display), the request counts as rejected.
                logger.warn("ACP permission question could not be shown", ex)
            }
            allowed
        }

        override suspend fun notify(notification: SessionUpdate, _meta: JsonElement?) {
            // Every session notification that reaches this object is passed to the service's
            // handler.
            onGlobalSessionNotification(notification)
        }

        override suspend fun fsReadTextFile(
            path: String,
            line: UInt?,
            limit: UInt?,
            _meta: JsonElement?,
        ): ReadTextFileResponse {
            // Open documents are read with their unsaved edits; other files are read from disk.
            val text = readText(resolvePath(path))
            if (line == null && limit == null) return ReadTextFileResponse(text)
            // line is 1-based; limit counts lines from there.
            val selected = text.lines()
                .drop(((line?.toInt() ?: 1) - 1).coerceAtLeast(0))
                .let { lines -> limit?.let { lines.take(it.toInt()) } ?: lines }
            return ReadTextFileResponse(selected.joinToString("\n"))
        }

        override suspend fun fsWriteTextFile(
            path: String,
            content: String,
            _meta: JsonElement?,
        ): WriteTextFileResponse {
            val target = resolvePath(path)
            // The old text goes to the change tracker; it is null when the file is new.
            val before = if (Files.isRegularFile(target)) readText(target) else null
            // IntelliJ documents hold only "\n" line breaks, so CRLF content is normalised before
            // setText.
            val text = content.replace("\r\n", "\n")
            // The file is created on disk first, so the VFS refresh below can find it.
            withContext(Dispatchers.IO) {
                Files.createDirectories(target.parent)
                if (!Files.exists(target)) Files.createFile(target)
            }
            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString())
                ?: throw IllegalStateException("Cannot open $target")
            // Writing as a command makes the edit undoable in the IDE. An open document is saved
            // right away, so the disk matches what the agent wrote.
            WriteCommandAction.runWriteCommandAction(project) {
                val documentManager = FileDocumentManager.getInstance()
                val document = documentManager.getDocument(file)
                if (document != null) {
                    document.setText(text)
                    documentManager.saveDocument(document)
                } else {
                    // Files that have no document are written through the VFS directly.
                    VfsUtil.saveText(file, text)
                }
            }
            logger.info("ACP agent wrote $target (${text.length} characters)")
            // The write joins the chat's change summary, where it can be reviewed and undone.
            activeChatIdProvider()?.let { chatId ->
                runCatching { project.service<AgentChangeTracker>().recordChange(chatId, target.toString(), before, text) }
                    .onFailure { logger.warn("ACP file write not recorded for chat $chatId", it) }
            }
            // The response carries nothing; errors above propagate out of this method instead.
            return WriteTextFileResponse()
        }

        /**
         * ACP paths are absolute; a relative one is taken from the project's base directory.
         */
        private fun resolvePath(path: String): Path {
            // Example: "src/A.kt" with base "/proj" becomes "/proj/src/A.kt", and ".." segments
            // are removed. Without a base path, a relative path is resolved against the JVM's
            // working directory.
            val raw = Paths.get(path)
            val base = project.basePath?.let { Paths.get(it) }
            return (if (raw.isAbsolute || base == null) raw else base.resolve(raw)).toAbsolutePath().normalize()
        }

        private fun readText(path: Path): String {
            // The file is looked up in the VFS without a refresh. A file the VFS does not know yet
            // is read from disk, and a missing file makes Files.readString throw.
            val file = LocalFileSystem.getInstance().findFileByPath(path.toString())
            val documentText = file?.let {
                // Reading a document needs a read action, hence the runReadAction wrapper.
                ApplicationManager.getApplication().runReadAction(Computable {
                    FileDocumentManager.getInstance().getDocument(it)?.text
                })
            }
            return documentText ?: Files.readString(path)
        }
    }

    /**
     * How the agent's permission requests are answered, taken from the chat's agent mode.
     */
    enum class PermissionMode {
        /** Chat mode: requests that only read are allowed, everything else is rejected. */
        READ_ONLY,

        /** Agent mode: reads are allowed, anything else is asked of the user. */
        ASK,

        /** Agent (full access) mode: every request is allowed. */
        ALLOW;

        companion object {
            /**
             * The setting is compared trimmed against AgentMode names. A blank or unknown value
             * falls back to ASK.
             */
            fun fromSettings(preferredAgentMode: String): PermissionMode =
                when (preferredAgentMode.trim()) {
                    AgentMode.CHAT.name -> READ_ONLY
                    AgentMode.AGENT_AUTO.name -> ALLOW
                    else -> ASK
                }
        }
    }

    /**
     * Everything that must be shut down together for one agent process, plus the values shown
     * about its session.
     */
    private class AcpConnection(
        val key: String,
        val agent: PluginSettingsState.AcpAgentConfig,
        val process: Process,
        val scope: CoroutineScope,
        val protocol: Protocol,
        val session: ClientSession,
        val stderrBuffer: ArrayDeque<String>,
        val stderrReader: Thread,
        val usage: AtomicReference<AcpSessionUsageSnapshot?>,
        /** The agent's config options as it last sent them (see [AcpConfigOptionsStream]). */
        val rawConfigOptions: AtomicReference<JsonArray?>,
    ) {
        /**
         * Written by service coroutines and cleared from SDK callbacks, so volatile makes each
         * side see the latest value.
         */
        @Volatile
        var modeOverride: String? = null

        @Volatile
        var modelOverride: String? = null

        /**
         * Returns a copy taken under the deque's lock, so callers never see it change while the
         * reader thread appends.
         */
        fun stderrLines(): List<String> = synchronized(stderrBuffer) { stderrBuffer.toList() }

        /**
         * The same shutdown used for a failed start, so closing twice only repeats calls whose
         * failures are ignored.
         */
        fun close() = closeQuietly(protocol, scope, process)
    }

    /**
     * exitCode comes from Process.exitValue() once onExit has completed.
     */
    private class AgentExitedException(exitCode: Int) :
        IllegalStateException("The ACP agent process exited with code $exitCode.")

    companion object {
        /**
         * How many trailing stderr lines an exit message shows.
         */
        private const val STDERR_LINES_IN_ERRORS = 12
        /**
         * How long to wait for the stderr thread after the process has died.
         */
        private const val STDERR_DRAIN_MILLIS = 1_000L
        /**
         * Time after exit for already-written output to be handled before untilProcessExit fails.
         */
        private const val EXIT_GRACE_MILLIS = 500L
        /**
         * Matches upper-case names that contain an underscore, such as API_KEY. A name without
         * one, such as PATH, does not match.
         */
        private val ENV_NAME_REGEX = Regex("\\b[A-Z][A-Z0-9]*_[A-Z0-9_]+\\b")
        /**
         * Tool kinds treated as non-modifying. Both READ_ONLY and ASK modes allow them without
         * asking.
         */
        private val READ_ONLY_KINDS = setOf(ToolKind.READ, ToolKind.SEARCH, ToolKind.THINK, ToolKind.FETCH)

        /**
         * Ends the agent and the processes it started (an npx launcher leaves its child running
         * otherwise).
         */
        private fun closeQuietly(protocol: Protocol, scope: CoroutineScope, process: Process) {
            // Each step has its own runCatching, so one failure does not skip the rest.
            // Descendants are destroyed before the agent itself.
            runCatching { process.descendants().forEach { it.destroy() } }
            runCatching { process.destroy() }
            runCatching { protocol.close() }
            runCatching { scope.cancel() }
        }

        /**
         * One `KEY=value` per line; blank lines and lines without a key are skipped, and later keys
         * win.
         */
        private fun parseEnvLines(raw: String): Map<String, String> =
            raw.lineSequence()
                .map(String::trim)
                .filter { it.isNotEmpty() && it.indexOf('=') > 0 }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

        /**
         * Text is used as it is. A resource link becomes a Markdown link; any other content has no
         * text.
         */
        private fun contentText(content: ContentBlock): String? =
            when (content) {
                is ContentBlock.Text -> content.text
                is ContentBlock.ResourceLink -> "[${content.name}](${content.uri})"
                else -> null
            }

        /**
         * The lower-cased kind name, for example READ becomes "read"; with no kind, "tool".
         */
        private fun toolName(kind: ToolKind?): String = kind?.name?.lowercase() ?: "tool"

        /**
         * IN_PROGRESS is shown as "running"; null means the update left the status out.
         */
        private fun statusText(status: ToolCallStatus?): String? =
            when (status) {
                ToolCallStatus.PENDING -> "pending"
                ToolCallStatus.IN_PROGRESS -> "running"
                ToolCallStatus.COMPLETED -> "completed"
                ToolCallStatus.FAILED -> "failed"
                null -> null
            }

        private fun toolArguments(rawInput: JsonElement?, locations: List<ToolCallLocation>?): Map<String, String> =
            buildMap {
                // An object's fields become separate arguments, and any other non-null JSON
                // becomes the single argument "input".
                when (rawInput) {
                    is JsonObject -> rawInput.forEach { (name, value) -> put(name, jsonText(value)) }
                    null -> Unit
                    else -> put("input", jsonText(rawInput))
                }
                // Locations fill "path" only when the input did not already give one. For example,
                // input {"path":"a.kt"} keeps "a.kt".
                locations?.takeIf { it.isNotEmpty() && "path" !in this }?.let { found ->
                    put("path", found.joinToString(", ") { location -> location.path })
                }
            }

        private fun toolOutput(content: List<ToolCallContent>?, rawOutput: JsonElement?): List<String> {
            val fromContent = content.orEmpty().mapNotNull { item ->
                when (item) {
                    is ToolCallContent.Content -> contentText(item.content)
                    is ToolCallContent.Diff -> "Edited ${item.path}"
                    is ToolCallContent.Terminal -> "Terminal ${item.terminalId}"
                }
            }
            // Raw output is used only when no content item gave text, and a blank one is dropped.
            return fromContent.ifEmpty { listOfNotNull(rawOutput?.let(::jsonText)?.takeIf { it.isNotBlank() }) }
        }

        private fun jsonText(element: JsonElement): String =
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: element.toString()

        /**
         * Context usage an agent reports in `_meta`: an object with used and size tokens (the
         * shape of ACP's usage update), directly or under "usage", optionally with a cost.
         */
        private fun usageFromMeta(meta: JsonElement?): AcpSessionUsageSnapshot? {
            val root = meta as? JsonObject ?: return null
            // The candidates are tried in order: the root, then "usage", then "usage_update". The
            // first with both a used and a size count wins.
            val candidates = listOfNotNull(root, root["usage"] as? JsonObject, root["usage_update"] as? JsonObject)
            for (candidate in candidates) {
                // For example, with {"usage":{"used":1200,"size":200000}} the root lacks "used"
                // and is skipped, and the "usage" object yields 1200 of 200000 tokens.
                val used = candidate.long("used") ?: candidate.long("usedTokens") ?: continue
                val size = candidate.long("size") ?: candidate.long("maxTokens") ?: continue
                // The cost is optional; a missing or non-numeric amount becomes null.
                val cost = candidate["cost"] as? JsonObject
                return AcpSessionUsageSnapshot(
                    usedTokens = used,
                    maxTokens = size,
                    costAmount = (cost?.get("amount") as? JsonPrimitive)?.doubleOrNull,
                    costCurrency = (cost?.get("currency") as? JsonPrimitive)?.contentOrNull,
                )
            }
            return null
        }

        /**
         * Null when the field is missing, not a primitive, or not a whole number; "12.5" gives
         * null.
         */
        private fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

        private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

        /**
         * Select config options read from the agent's JSON: flat options, or groups of options
         * whose name becomes each option's group. Other option types are left out.
         */
        private fun selectConfigOptions(raw: JsonArray): List<AcpSessionSelectControl> =
            raw.mapNotNull { element ->
                val option = element as? JsonObject ?: return@mapNotNull null
                val type = option.string("type")
                // A missing type is accepted as a select option. Any other type is skipped.
                if (type != null && type != "select") return@mapNotNull null
                // An option without an id cannot be set through setConfigOption, so it is left
                // out.
                val id = option.string("id") ?: return@mapNotNull null
                // Non-object entries in the choices array are skipped.
                val choices = (option["options"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                AcpSessionSelectControl(
                    kind = AcpSessionSelectControlKind.CONFIG_OPTION,
                    id = id,
                    name = option.string("name") ?: id,
                    description = option.string("description"),
                    currentValue = option.string("currentValue").orEmpty(),
                    options = choices.flatMap { choice ->
                        val grouped = choice["options"] as? JsonArray
                        // A choice that has its own "options" array is a group. Its "name", or
                        // failing that its "group" field, labels each choice inside it.
                        if (grouped != null) {
                            val group = choice.string("name") ?: choice.string("group")
                            grouped.mapNotNull { (it as? JsonObject)?.let { item -> selectOption(item, group) } }
                        } else {
                            listOfNotNull(selectOption(choice, null))
                        }
                    },
                )
            }

        private fun selectOption(item: JsonObject, group: String?): AcpSessionSelectOption? {
            // A choice without a value is dropped. A missing name falls back to the value.
            val value = item.string("value") ?: return null
            return AcpSessionSelectOption(value, item.string("name") ?: value, item.string("description"), group)
        }
    }
}
