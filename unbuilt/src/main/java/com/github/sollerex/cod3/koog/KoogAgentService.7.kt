package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlinx.coroutines.CompletableDeferred

// This excerpt of KoogAgentService covers run-command metric recording, handling of streamed
// model events, skill and subagent transcript collection, prompt formatting, companion
// helpers for iteration limits and result trimming, and the inner IDE tool definition.
//
// Members used here but declared elsewhere in the class:
//   val metrics: MetricService
//   fun filterToolResultEchoes(text: String): String
//   fun appendDeduplicated(buffer: StringBuilder, chunk: String)
//   private fun sanitizeReasoningDelta(reasoning: String): String
//   private fun convertArgument(value: Any?, targetType: KType): Any?
@Service(Service.Level.PROJECT)
class KoogAgentService(
    internal val project: Project,
    private val toolset: KoogIdeToolset,
) : Disposable {

    private val logger = Logger.getInstance(KoogAgentService::class.java)

    private fun registerPendingToolDecisionKey(key: String): CompletableDeferred<AgentToolDecision> =
        CompletableDeferred()
}
