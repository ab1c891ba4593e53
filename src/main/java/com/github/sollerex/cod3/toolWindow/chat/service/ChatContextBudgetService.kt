/*
 * Estimates how many tokens the next chat request will use and pairs that total with the selected
 * model's token limit. budgetInfo resolves the backend route from the pending text and maps it to
 * a ContextBudget provider to look up the maximum. It then adds estimates for the conversation,
 * the workflow tool calls, a fixed system-prompt allowance, and the pending prompt and
 * attachments. Every estimate goes through estimateTokens, which delegates to ContextBudget.
 */
package com.github.sollerex.cod3.toolWindow.chat.service

import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.BackendRoute
import com.github.sollerex.cod3.toolWindow.chat.model.BudgetInfo
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel
import com.github.sollerex.cod3.toolWindow.chat.util.resolveEffectiveBackendRoute
import com.github.sollerex.cod3.toolWindow.chat.util.resolveRoutedPrompt
import com.github.sollerex.cod3.util.ContextBudget
import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class ChatContextBudgetService {
    fun budgetInfo(
        selectedModelId: String,
        executionTarget: ExecutionTarget,
        selectedAgentKey: String,
        conversationMessages: List<ChatMessage>,
        workflowHistory: List<AgentWorkflowHistory>,
        currentAttachments: List<ChatAttachment>,
        additionalText: String = "",
        additionalAttachments: List<ChatAttachment> = emptyList()
    ): BudgetInfo {
        // Only the routed prompt text is counted in pending below, not the raw additionalText.
        val routed = resolveRoutedPrompt(additionalText)
        val route = resolveEffectiveBackendRoute(routed.backendRoute, executionTarget, selectedAgentKey)
        // An ACP route is checked against the ACP limit, and the bundled route against the KOOG
        // limit.
        val provider = when (route) {
            is BackendRoute.Acp -> ContextBudget.Provider.ACP
            BackendRoute.Bundled -> ContextBudget.Provider.KOOG
        }
        val max = ContextBudget.maxTokensForModel(selectedModelId, provider)
        // Estimate on copies of the collections so later changes do not affect the count.
        val messageSnapshot = conversationMessages.map { message ->
            message.copy(attachments = message.attachments.toList(), toolCalls = message.toolCalls.toList())
        }
        val workflowSnapshot = workflowHistory.map { workflow ->
            workflow.toolCalls.map { tool ->
                tool.copy(arguments = tool.arguments.toMap(), output = tool.output.toList())
            }
        }
        // Example: two messages estimated at 100 tokens each, with no attachments or tools, give a
        // base of 100 + 100 + 2000 = 2200.
        val base = conversationTokens(messageSnapshot, workflowSnapshot)
        // currentAttachments and additionalAttachments are each counted by content, so an
        // attachment that appears in both lists is counted twice.
        val pending = estimateTokens(routed.promptText) +
            attachmentTokens(currentAttachments) +
            additionalAttachments.sumOf { estimateTokens(it.content) }
        return BudgetInfo(base + pending, max)
    }

    fun estimateTokens(text: String): Int = ContextBudget.estimateTokensFromText(text)

    private fun conversationTokens(
        conversationMessages: List<ChatMessage>,
        workflowHistory: List<List<ToolCallViewModel>>
    ): Int {
        val messageTokens = conversationMessages.sumOf { msg ->
            estimateTokens(msg.content) + msg.attachments.sumOf { estimateTokens(it.content) }
        }
        val toolTokens = workflowHistory.sumOf { workflow ->
            workflow.sumOf { tool ->
                tool.arguments.entries.sumOf { (k, v) -> estimateTokens(k) + estimateTokens(v) } +
                    tool.output.sumOf { estimateTokens(it) }
            }
        }
        // A fixed allowance, added once per call whatever the actual system prompt is.
        val systemPromptTokens = 2000
        return messageTokens + toolTokens + systemPromptTokens
    }

    private fun attachmentTokens(attachments: List<ChatAttachment>): Int {
        return attachments.sumOf { estimateTokens(it.content) }
    }
}
