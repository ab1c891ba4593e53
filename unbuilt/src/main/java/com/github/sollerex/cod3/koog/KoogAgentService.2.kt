package com.github.sollerex.cod3.koog

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID

// This file shows one part of the class KoogAgentService: the entry point that runs a tool call,
// covering mode and doom-loop guards, approval, execution, lint checks and result reporting.
// Members used here but declared in other parts of the class:
//   private val autoLintReflection: AutoLintReflection
//   private suspend fun executeRunCommand(invocationArgs: ToolInvocationArgs, listener: (KoogStreamEvent) -> Unit, agentMode: AgentExecutionMode, workspaceRootOverride: Path?): String
//   internal fun filterToolResultEchoes(text: String): String
//   private fun fixInlineCodePatterns(text: String): String
//   private fun toolHistoryMessage(name: String, args: Map<String, Any?>, result: String): String
//   private fun getToolDisplayTitle(name: String, args: Map<String, String>): String
//   private fun formatArgumentValue(value: Any?): String
//   private fun registerPendingToolDecision(id: String): CompletableDeferred<Boolean>
//   private suspend fun awaitToolDecision(id: String, name: String, deferred: CompletableDeferred<Boolean>): Boolean
//   private fun recordToolMetric(name: String, chatId: Int, startedAt: Long, status: String, error: String? = null)
@Service(Service.Level.PROJECT)
class KoogAgentService(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(KoogAgentService::class.java)

    private val toolset = KoogIdeToolset(project)

    // Doom loop detection - track recent tool calls to detect repetitive patterns
    private val doomLoopDetector = DoomLoopDetector()

    private val thinkingEnforcer = ThinkingEnforcer()


}
