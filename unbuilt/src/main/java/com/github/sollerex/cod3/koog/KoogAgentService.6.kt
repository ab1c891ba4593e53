package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.streaming.PromptHistoryMapper
import com.github.sollerex.cod3.koog.streaming.StreamingEventParser
import com.github.sollerex.cod3.koog.streaming.ToolExecutionUtils
import com.github.sollerex.cod3.koog.subagents.SubagentDefinition
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.util.MarkdownFixUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

data class KoogStreamEvent(
    val chatId: Int,
    val requestId: String,
    val payload: StreamingPayload
)

@Service(Service.Level.PROJECT)
class KoogAgentService(private val project: Project) : Disposable {
    private data class ToolInvocationArgs(
        val toolName: String,
        val values: Map<String, String>,
        val rawArguments: JsonElement? = null
    )


    // runSubagentTask: event handling written for KoogStreamEvent(chatId, requestId, payload).
    // Built instead: runSubagentTaskEvent.
        ) { event ->
            when (event.payload) {
                is StreamingPayload.Reasoning -> {
                    // Ignore reasoning output from subagents to keep transcripts small.
                }

                is StreamingPayload.Answer -> {
                    val delta = event.payload.value
                    // Every chunk is appended, so a repeated chunk such as "ha" after "ha" is kept.
                    transcript.append(delta)
                }

                is StreamingPayload.Tool -> {
                    val delta = formatToolStatus(event.payload)
                    // Each tool status goes on its own line. A status equal to the transcript's
                    // tail is not appended again.
                    if (!transcript.endsWith(delta)) {
                        transcript.appendLine()
                        transcript.append(delta)
                        transcript.appendLine()
                    }
                }

                is StreamingPayload.SetUsage -> Unit

                is StreamingPayload.Complete -> {
                    // Complete may arrive more than once. Only the first one sets the result.
                    if (!response.isCompleted) {
                        response.complete(transcript.toString())
                    }
                }

                is StreamingPayload.TodoList -> Unit
            }
        }

    // formatPromptContents: block formatting. Built instead: formatPromptContentsBlock.
        return contents.joinToString(separator = "\n") { content ->
            when (content) {
                null -> ""

                else -> content.toString()
            }
        }.ifBlank { "[No content]" }
}
