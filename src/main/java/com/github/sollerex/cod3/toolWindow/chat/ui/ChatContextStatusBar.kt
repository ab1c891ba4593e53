/*
 * Builds the chat's context status panel, keeps three badge labels for mode, model and blocked
 * commands up to date, and feeds token usage into the budget indicator. Every input is read
 * through a supplier lambda at the moment of use, so each refresh reflects the chat's current
 * state. createContextBar must run first, because the badge refresh does nothing until it has
 * created the panel and labels. The budget comes from the ACP session's own usage report when that
 * is usable, and otherwise from the budget service's estimate. The streaming preview count is
 * added to that budget before the indicator is updated.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.acp.AcpSessionUsageSnapshot
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.BackendRoute
import com.github.sollerex.cod3.toolWindow.chat.model.BudgetInfo
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.service.ChatContextBudgetService
import com.github.sollerex.cod3.toolWindow.chat.util.resolveEffectiveBackendRoute
import com.github.sollerex.cod3.toolWindow.chat.util.resolveRoutedPrompt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

internal class ChatContextStatusBar(
    private val chatIndex: Int,
    private val logger: Logger,
    private val verboseLogging: () -> Boolean,
    private val selectedModelId: () -> String,
    private val executionTarget: () -> ExecutionTarget,
    private val selectedChatAgentLabel: () -> String,
    private val selectedChatAgentKey: () -> String,
    private val agentMode: () -> AgentMode,
    private val conversationMessages: () -> List<ChatMessage>,
    private val workflowHistory: () -> List<AgentWorkflowHistory>,
    private val currentAttachments: () -> List<ChatAttachment>,
    private val getStreamingAssistantTokens: () -> Int,
    private val setStreamingAssistantTokens: (Int) -> Unit,
    private val getBudgetIndicator: () -> ContextBudgetIndicator?,
    private val createChangeBar: (JPanel) -> JComponent,
    private val acpSessionUsage: () -> AcpSessionUsageSnapshot?,
    private val budgetService: ChatContextBudgetService,
) {
    /**
     * Set only by createContextBar, so later methods check isInitialized before touching it.
     */
    private lateinit var contextBadgePanel: JPanel
    private lateinit var modeBadge: JLabel
    private lateinit var modelBadge: JLabel
    private lateinit var blockedBadge: JLabel

    /**
     * The returned panel holds only the component from createChangeBar; the three badge labels are
     * created and styled here but are not added to this panel.
     */
    fun createContextBar(): JComponent {
        contextBadgePanel = JBPanel<com.intellij.ui.components.JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty()
        }

        modeBadge = createBadgeLabel()
        modelBadge = createBadgeLabel()
        blockedBadge = createBadgeLabel()
        contextBadgePanel.add(createChangeBar(contextBadgePanel), BorderLayout.CENTER)

        // Runs the first refresh at once so the badges have text and colours before the panel is
        // returned.
        updateContextBadges()
        return contextBadgePanel
    }

    fun updateContextBadges() {
        // Returns without doing anything if createContextBar has not run yet, so it is harmless to
        // call early.
        if (!::contextBadgePanel.isInitialized ||
            !::modeBadge.isInitialized ||
            !::modelBadge.isInitialized ||
            !::blockedBadge.isInitialized
        ) {
            return
        }
        val settings = PluginSettingsState.getInstance()
        styleBadge(
            modeBadge,
            "Mode: ${(executionTarget()).displayName} · ${selectedChatAgentLabel()} · ${agentMode().displayName}",
            BadgeVariant.PRIMARY,
        )
        styleBadge(
            modelBadge,
            if (selectedModelId().isBlank()) "Model: default" else "Model: ${selectedModelId()}",
            BadgeVariant.MUTED,
        )
        val blocked = parseBlockedCommands(settings.blockedCommands)
        // With five entries, the label lists the first three and ends with "(+2)".
        val blockedLabel = when {
            blocked.isEmpty() -> "Blocked cmds: none"
            blocked.size <= 3 -> "Blocked cmds: ${blocked.joinToString(", ")}"
            else -> "Blocked cmds: ${blocked.take(3).joinToString(", ")} (+${blocked.size - 3})"
        }
        styleBadge(
            blockedBadge,
            blockedLabel,
            if (blocked.isEmpty()) BadgeVariant.MUTED else BadgeVariant.DANGER,
        )
        contextBadgePanel.revalidate()
        contextBadgePanel.repaint()
    }

    /**
     * The extra text and attachments are the not-yet-sent draft, so the result shows the budget as
     * it would be after sending.
     */
    fun budgetInfo(
        additionalText: String = "",
        additionalAttachments: List<ChatAttachment> = emptyList(),
    ): BudgetInfo {
        val routed = resolveRoutedPrompt(additionalText)
        val effectiveBackendRoute = resolveEffectiveBackendRoute(
            route = routed.backendRoute,
            executionTarget = executionTarget(),
            selectedAgentKey = selectedChatAgentKey(),
        )
        // The session's reported usage is used only on the ACP route when the snapshot exists and
        // has a positive maxTokens; any other case falls through to the estimate.
        if (effectiveBackendRoute is BackendRoute.Acp) {
            val usage = acpSessionUsage()
            if (usage != null && usage.maxTokens > 0L) {
                // Prompt and each attachment are estimated separately and summed
                val additionalTokens = budgetService.estimateTokens(routed.promptText).toLong() +
                    currentAttachments().sumOf { budgetService.estimateTokens(it.content).toLong() } +
                    additionalAttachments.sumOf { budgetService.estimateTokens(it.content).toLong() }
                // For example, 1000 tokens already used plus 50 for the prompt and 200 for
                // attachments gives used = 1250. Both values are clamped to the Int range before
                // conversion, so a very large Long cannot overflow.
                return BudgetInfo(
                    used = (usage.usedTokens + additionalTokens).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                    max = usage.maxTokens.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                )
            }
        }
        // The service estimate covers the model, target, agent, whole conversation, workflow
        // history and attachments.
        return budgetService.budgetInfo(
            selectedModelId = selectedModelId(),
            executionTarget = executionTarget(),
            selectedAgentKey = selectedChatAgentKey(),
            conversationMessages = conversationMessages(),
            workflowHistory = workflowHistory(),
            currentAttachments = currentAttachments(),
            additionalText = additionalText,
            additionalAttachments = additionalAttachments,
        )
    }

    /**
     * A null preview keeps the current streaming count, a blank preview resets it to 0, and any
     * other text is re-estimated and stored.
     */
    fun updateBudgetIndicator(pendingText: String = "", assistantPreviewText: String? = null) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Swing components may only be changed on the event dispatch thread, so calls from
            // other threads are re-posted there with the same arguments.
            SwingUtilities.invokeLater { updateBudgetIndicator(pendingText, assistantPreviewText) }
            return
        }

        if (assistantPreviewText != null) {
            setStreamingAssistantTokens(
                if (assistantPreviewText.isBlank()) 0 else budgetService.estimateTokens(assistantPreviewText)
            )
        }
        // If no indicator exists yet, only the streaming count is updated and nothing is drawn.
        val indicator = getBudgetIndicator() ?: return
        val info = budgetInfo(pendingText)
        // Adds the streaming assistant tokens on top of the base budget, so a reply that is still
        // arriving counts against the limit.
        val used = info.used + getStreamingAssistantTokens()

        indicator.update(used, info.max)

        if (verboseLogging()) {
            logger.info(
                "[chat-$chatIndex] budget used=$used base=${info.used} stream=${getStreamingAssistantTokens()} max=${info.max} pendingText=${pendingText.length}"
            )
        }
    }

    /**
     * Commas, semicolons and newlines all separate entries, and blank pieces are dropped. For
     * example, "rm, git push;\n\ncurl" becomes [rm, git push, curl].
     */
    private fun parseBlockedCommands(raw: String): List<String> {
        return raw
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun createBadgeLabel(): JLabel {
        return JBLabel("").apply {
            // The label must be opaque for its background colour to be painted.
            isOpaque = true
            border = JBUI.Borders.empty(2, 8)
            font = font.deriveFont(font.size2D - 0.5f)
            horizontalAlignment = SwingConstants.CENTER
        }
    }

    private fun styleBadge(label: JLabel, text: String, variant: BadgeVariant) {
        label.text = text
        label.background = variant.bg
        label.foreground = variant.fg
    }

    /**
     * Each JBColor pairs a light-theme value with a dark-theme value, so a badge keeps its style
     * when the IDE theme changes.
     */
    private enum class BadgeVariant(val bg: JBColor, val fg: JBColor) {
        PRIMARY(
            bg = JBColor(0xE8F0FE, 0x26323F),
            fg = JBColor(0x1A73E8, 0x8AB4F8),
        ),
        MUTED(
            bg = JBColor(0xF2F3F5, 0x2F3136),
            fg = JBColor(0x4A4F55, 0xC5C7CC),
        ),
        DANGER(
            bg = JBColor(0xFCE8E6, 0x4B2524),
            fg = JBColor(0xC5221F, 0xF28B82),
        ),
    }
}
