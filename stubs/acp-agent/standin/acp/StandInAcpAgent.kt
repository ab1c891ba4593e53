// Stand-in for an external ACP agent (a coding agent process the plug-in starts; none that sends plans,
// usage and file requests runs here offline). Built on the ACP SDK's agent side, it speaks ACP over
// stdio and acts on the prompt it gets, one line at a time:
//   think <text>            a thought chunk
//   plan <step>; <step>     a plan (first step in progress); every step is completed when the turn ends
//   read <path>             a read tool call, answered through the client's fs/read_text_file
//   write <path> <text>     an edit tool call; asks permission, then writes through fs/write_text_file
//   any other line          streamed back word by word, after "[<model>, <mode>]"
// Modes "code" and "ask" (ask mode writes nothing), models "stand-in-small" and "stand-in-large"
// (their context sizes bound the usage sent in the turn's _meta). With --require-auth, a session is
// refused until the client has called authenticate in this process.
package standin.acp

import com.agentclientprotocol.agent.Agent
import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.agent.AgentSession
import com.agentclientprotocol.agent.AgentSupport
import com.agentclientprotocol.agent.client
import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.AuthenticateResponse
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.ModelId
import com.agentclientprotocol.model.ModelInfo
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.PermissionOptionId
import com.agentclientprotocol.model.PermissionOptionKind
import com.agentclientprotocol.model.PlanEntry
import com.agentclientprotocol.model.PlanEntryPriority
import com.agentclientprotocol.model.PlanEntryStatus
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.RequestPermissionOutcome
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionModeId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.SetSessionModeResponse
import com.agentclientprotocol.model.SetSessionModelResponse
import com.agentclientprotocol.model.StopReason
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallId
import com.agentclientprotocol.model.ToolCallLocation
import com.agentclientprotocol.model.ToolCallStatus
import com.agentclientprotocol.model.ToolKind
import com.agentclientprotocol.protocol.AcpExpectedError
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.transport.StdioTransport
import com.agentclientprotocol.transport.Transport
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.system.exitProcess

private val MODELS = linkedMapOf("stand-in-small" to 8_192L, "stand-in-large" to 131_072L)
private val MODES = listOf("code", "ask")

@OptIn(UnstableApi::class)
private class StandInSupport(private val requireAuth: Boolean) : AgentSupport {
    @Volatile
    private var authenticated = false
    private val sessions = AtomicInteger()

    override suspend fun initialize(clientInfo: ClientInfo): AgentInfo = AgentInfo(
        capabilities = AgentCapabilities(),
        authMethods = if (requireAuth) {
            listOf(AuthMethod(AuthMethodId("stand-in-login"), "Stand-in login", "Signs in to the stand-in agent"))
        } else {
            emptyList()
        },
    )

    override suspend fun authenticate(methodId: AuthMethodId, _meta: JsonElement?): AuthenticateResponse {
        authenticated = true
        return AuthenticateResponse()
    }

    override suspend fun createSession(sessionParameters: SessionCreationParameters): AgentSession {
        if (requireAuth && !authenticated) {
            throw AcpExpectedError("Authentication required: sign in to the stand-in agent first.")
        }
        return StandInSession(SessionId("stand-in-${sessions.incrementAndGet()}"), sessionParameters.cwd)
    }
}

@OptIn(UnstableApi::class)
private class StandInSession(override val sessionId: SessionId, private val cwd: String) : AgentSession {
    private var mode = MODES.first()
    private var model = MODELS.keys.first()
    private var usedCharacters = 0L
    private val toolCalls = AtomicInteger()

    override val availableModes = MODES.map { SessionMode(SessionModeId(it), it.replaceFirstChar(Char::uppercase)) }
    override val defaultMode get() = SessionModeId(mode)
    override val availableModels = MODELS.map { (id, size) -> ModelInfo(ModelId(id), id, "$size tokens of context") }
    override val defaultModel get() = ModelId(model)

    override suspend fun setMode(modeId: SessionModeId, _meta: JsonElement?): SetSessionModeResponse {
        if (modeId.value !in MODES) throw AcpExpectedError("Unknown mode ${modeId.value}")
        mode = modeId.value
        return SetSessionModeResponse()
    }

    override suspend fun setModel(modelId: ModelId, _meta: JsonElement?): SetSessionModelResponse {
        if (modelId.value !in MODELS) throw AcpExpectedError("Unknown model ${modelId.value}")
        model = modelId.value
        return SetSessionModelResponse()
    }

    override suspend fun prompt(content: List<ContentBlock>, _meta: JsonElement?): Flow<Event> = flow {
        val text = content.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
        usedCharacters += text.length
        var plan = emptyList<String>()
        val reply = StringBuilder()
        for (line in text.lines()) {
            val word = line.trim().substringBefore(' ')
            val rest = line.trim().substringAfter(' ', "").trim()
            when (word) {
                "think" -> update(SessionUpdate.AgentThoughtChunk(ContentBlock.Text(rest)))
                "plan" -> {
                    plan = rest.split(';').map(String::trim).filter(String::isNotEmpty)
                    update(planUpdate(plan) { if (it == 0) PlanEntryStatus.IN_PROGRESS else PlanEntryStatus.PENDING })
                }
                "read" -> reply.append(read(rest)).append('\n')
                "write" -> reply.append(write(rest.substringBefore(' '), rest.substringAfter(' ', ""))).append('\n')
                else -> if (line.isNotBlank()) reply.append(line).append('\n')
            }
        }
        val answer = "[$model, $mode] ${reply.toString().trim()}"
        usedCharacters += answer.length
        Regex("\\S+\\s*").findAll(answer).forEach { update(SessionUpdate.AgentMessageChunk(ContentBlock.Text(it.value))) }
        if (plan.isNotEmpty()) update(planUpdate(plan) { PlanEntryStatus.COMPLETED })
        // Usage: about four characters a token, against the model's context size.
        val meta = buildJsonObject {
            putJsonObject("usage") {
                put("used", usedCharacters / 4)
                put("size", MODELS.getValue(model))
            }
        }
        emit(Event.PromptResponseEvent(PromptResponse(StopReason.END_TURN, meta)))
    }

    private suspend fun FlowCollector<Event>.update(update: SessionUpdate) = emit(Event.SessionUpdateEvent(update))

    private fun planUpdate(steps: List<String>, status: (Int) -> PlanEntryStatus) = SessionUpdate.PlanUpdate(
        steps.mapIndexed { index, step -> PlanEntry(step, PlanEntryPriority.MEDIUM, status(index)) }
    )

    private fun absolute(path: String): String = File(path).let { if (it.isAbsolute) it else File(cwd, path) }.path

    private suspend fun FlowCollector<Event>.read(path: String): String {
        val id = ToolCallId("read-${toolCalls.incrementAndGet()}")
        update(SessionUpdate.ToolCall(id, "Read $path", ToolKind.READ, ToolCallStatus.IN_PROGRESS, locations = listOf(ToolCallLocation(absolute(path)))))
        val result = runCatching { currentCoroutineContext().client.fsReadTextFile(absolute(path)).content }
        val summary = result.fold({ "$path has ${it.lines().size} lines." }, { "Could not read $path: ${it.message}" })
        update(toolDone(id, result.isSuccess, summary))
        return summary
    }

    private suspend fun FlowCollector<Event>.write(path: String, body: String): String {
        val id = ToolCallId("write-${toolCalls.incrementAndGet()}")
        val target = absolute(path)
        val locations = listOf(ToolCallLocation(target))
        update(SessionUpdate.ToolCall(id, "Write $path", ToolKind.EDIT, ToolCallStatus.PENDING, locations = locations))
        if (mode == "ask") {
            update(toolDone(id, false, "Ask mode makes no changes."))
            return "Ask mode: $path was not written."
        }
        val client = currentCoroutineContext().client
        val answer = client.requestPermissions(
            SessionUpdate.ToolCallUpdate(id, "Write $path", ToolKind.EDIT, ToolCallStatus.PENDING, locations = locations),
            listOf(
                PermissionOption(PermissionOptionId("allow"), "Allow", PermissionOptionKind.ALLOW_ONCE),
                PermissionOption(PermissionOptionId("reject"), "Reject", PermissionOptionKind.REJECT_ONCE),
            ),
        ).outcome
        if ((answer as? RequestPermissionOutcome.Selected)?.optionId?.value != "allow") {
            update(toolDone(id, false, "Permission refused."))
            return "Permission to write $path was refused."
        }
        val result = runCatching { client.fsWriteTextFile(target, body.replace("\\n", "\n")) }
        val summary = result.fold({ "Wrote $path." }, { "Could not write $path: ${it.message}" })
        update(toolDone(id, result.isSuccess, summary))
        return summary
    }

    private fun toolDone(id: ToolCallId, ok: Boolean, text: String) = SessionUpdate.ToolCallUpdate(
        id,
        status = if (ok) ToolCallStatus.COMPLETED else ToolCallStatus.FAILED,
        content = listOf(ToolCallContent.Content(ContentBlock.Text(text))),
    )
}

fun main(args: Array<String>): Unit = runBlocking {
    val transport = StdioTransport(this, Dispatchers.IO, System.`in`.asSource().buffered(), System.out.asSink().buffered(), "stand-in-agent")
    val protocol = Protocol(this, transport)
    Agent(protocol, StandInSupport(requireAuth = "--require-auth" in args))
    protocol.start()
    // The agent ends when its client goes away (stdin closed).
    transport.state.first { it == Transport.State.CLOSED }
    exitProcess(0)
}
