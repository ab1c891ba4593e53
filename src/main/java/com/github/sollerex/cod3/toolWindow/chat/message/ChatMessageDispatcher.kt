/*
 * Takes one submitted chat input and decides whether to drop it, queue it, run it as a slash
 * command or send it to a model backend. Host state is read through the constructor lambdas each
 * time it is needed, so every decision sees the host's current mode, target, busy flag and input.
 * When auto-context applies on the event thread, the context search runs on a pooled thread and
 * the send resumes on the Swing thread. Every send ends in finalizeSend, which checks the budget,
 * shows the user bubble, records metrics, requests a title once per chat and then picks the ACP or
 * bundled path.
 */
package com.github.sollerex.cod3.toolWindow.chat.message

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.ChatTitleService
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.BackendRoute
import com.github.sollerex.cod3.toolWindow.chat.model.BudgetInfo
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.appendUserBubble
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.toolWindow.chat.util.resolveEffectiveBackendRoute
import com.github.sollerex.cod3.toolWindow.chat.util.resolveRoutedPrompt
import com.github.sollerex.cod3.util.SlashCommandProcessor
import com.github.sollerex.cod3.util.UserIntentDetector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Path
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Owns the top-level "user submitted a message" flow: intent routing, slash-command
 * dispatch, auto-context enrichment, budget gating, history append, and backend
 * selection (ACP vs Koog Chat / Koog Agent).
 *
 * All host state and host-owned work are injected through the constructor callbacks.
 */
class ChatMessageDispatcher(
    private val project: Project,
    private val chatIndex: Int,
    private val autoContextProvider: AutoContextProvider,
    private val queueManager: ChatQueueManager,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val hasInputAttachments: () -> Boolean,
    private val detachInputAttachments: () -> List<ChatAttachment>,
    private val peekInputAttachments: () -> List<ChatAttachment>,
    private val referenceInputText: () -> String,
    private val currentAgentMode: () -> AgentMode,
    private val currentExecutionTarget: () -> ExecutionTarget,
    private val currentSelectedAgentKey: () -> String,
    private val currentModelId: () -> String,
    private val autoContextEnabled: () -> Boolean,
    private val hasPreviousPlan: () -> Boolean,
    private val titleGenerated: () -> Boolean,
    private val setTitleGenerated: (Boolean) -> Unit,
    private val applyAgentMode: (AgentMode) -> Unit,
    private val removeOnboardingIfPresent: () -> Unit,
    private val clearInputEditor: () -> Unit,
    private val isBusy: () -> Boolean,
    private val onSlashCommandResult: (SlashCommandProcessor.CommandResult, String) -> Unit,
    private val addCaretContextAttachmentIfAny: (MutableList<ChatAttachment>) -> Unit,
    private val budgetInfo: (String, List<ChatAttachment>) -> BudgetInfo,
    private val updateBudgetIndicator: (String) -> Unit,
    private val ensureWorktreeRoot: () -> Path?,
    private val sendMessageViaAcp: (String, List<ChatAttachment>, String?, Path?) -> Unit,
    private val sendMessageViaKoogChat: (String, List<ChatAttachment>) -> Unit,
    private val sendMessageViaKoogAgent: (String, List<ChatAttachment>, Path?) -> Unit,
    private val logDebug: (String) -> Unit,
    private val metrics: MetricService,
    private val onTitleGenerated: (String) -> Unit
) {
    // Passes no explicit attachments, so the input's own attachments are used, and takes the
    // auto-context flag from the current setting.
    fun sendMessage(text: String?): Boolean = sendMessageInternal(
        text = text,
        explicitAttachments = null,
        includeAutoContext = autoContextEnabled(),
        clearInput = true
    )

    // Returns false only when there is nothing to send, or when a send that finishes on this
    // thread is refused at the budget dialog. Queued, slash-command, STOP and background-scheduled
    // inputs return true, or the queue's result when the input is queued.
    fun sendMessageInternal(
        text: String?,
        explicitAttachments: List<ChatAttachment>?,
        includeAutoContext: Boolean,
        clearInput: Boolean
    ): Boolean {
        // A null text is handled like an empty one.
        val trimmed = text?.trim().orEmpty()
        val hasInlineAttachments = explicitAttachments?.isNotEmpty() == true
        val inputHasAttachments = hasInputAttachments()
        // Input made only of blanks counts as empty, but it still goes on when the input holds one
        // attachment; it then continues with an empty string.
        if (trimmed.isEmpty() && !hasInlineAttachments && !inputHasAttachments) {
            return false
        }
        // A slash command (handled whenever not busy) leaves the input's attachments in place, so
        // /add adds to them and /drop removes from them.
        val slashCommand = !isBusy() && SlashCommandProcessor.isSlashCommand(trimmed, project)
        // Explicit attachments win and leave the input untouched. Otherwise a normal message
        // detaches the input's attachments, and a busy-time message is never treated as a slash
        // command, so its attachments are detached and go into the queue.
        val baseAttachments = explicitAttachments?.toMutableList()
            ?: (if (slashCommand) peekInputAttachments() else detachInputAttachments()).toMutableList()

        // If busy -> enqueue (store intent + enrichment flags)
        if (isBusy()) {
            // The auto-context and clear-input flags travel with the queued message, so enrichment
            // is not done now.
            return queueManager.enqueueMessage(trimmed, baseAttachments, includeAutoContext, clearInput)
        }

        if (slashCommand) {
            // The processor gets a read-only copy of the attachment list.
            val result = SlashCommandProcessor.process(trimmed, project, baseAttachments.toList())
            if (clearInput) clearInputEditor()
            onSlashCommandResult(result, trimmed)
            return true
        }

        // Auto-switch mode logic consolidated
        val routed = resolveRoutedPrompt(trimmed)
        // Intent is detected on the routed prompt text, not on the raw input.
        val userIntent = UserIntentDetector.detect(
            message = routed.promptText,
            hasPreviousPlan = hasPreviousPlan()
        )
        // Only START_EXECUTION can change the mode, and only out of CHAT. STOP returns here, so
        // nothing is shown or sent.
        when (userIntent) {
            UserIntentDetector.Intent.START_EXECUTION -> {
                if (currentAgentMode() == AgentMode.CHAT) {
                    logDebug("intent=START_EXECUTION, auto-switching from CHAT to AGENT_CONFIRM")
                    applyAgentMode(AgentMode.AGENT_CONFIRM)
                } else {
                    logDebug("intent=START_EXECUTION, already in agent mode=${currentAgentMode()}")
                }
            }

            UserIntentDetector.Intent.STOP -> {
                logDebug("intent=STOP, cancelling active job")
                return true
            }

            UserIntentDetector.Intent.PLANNING -> {
                // planning / light hint: keep current mode
                logDebug("intent=PLANNING, keeping current mode=${currentAgentMode()}")
            }

            UserIntentDetector.Intent.NORMAL -> {
                logDebug("intent=NORMAL")
            }
        }

        // This is the same list object as baseAttachments, so the merges below add to it in place.
        val attachments = baseAttachments
        // If autoContext is disabled - finalize immediately
        if (!includeAutoContext || !autoContextEnabled()) {
            // Enrichment needs both the caller's flag and the current setting; either one being
            // false skips the caret and search steps.
            return finalizeSend(trimmed, attachments, clearInput, includeAutoContext)
        }

        // If we're on EDT schedule background autoContext lookup (do not block EDT)
        addCaretContextAttachmentIfAny(attachments)
        val isEdt = ApplicationManager.getApplication().isDispatchThread

        // If not on EDT, do synchronous lookup and finalize
        if (!isEdt) {
            // Off the event thread the search runs on the calling thread and blocks it until
            // results return.
            val auto = autoContextProvider.findRelevantContexts(routed.promptText)
            mergeAutoAttachments(attachments, auto)
            return finalizeSend(trimmed, attachments, clearInput, includeAutoContext)
        }

        scheduleAutoContextSend(
            originalInput = trimmed,
            promptForContext = routed.promptText,
            baseAttachments = attachments,
            clearInput = clearInput,
            includeAutoContext = includeAutoContext
        )
        // The real outcome, such as a refused budget dialog, comes later, so the caller always
        // sees true here.
        return true
    }

    private fun scheduleAutoContextSend(
        originalInput: String,
        promptForContext: String,
        baseAttachments: List<ChatAttachment>,
        clearInput: Boolean,
        includeAutoContext: Boolean
    ) {
        val promptSnapshot = originalInput
        // The send works on a copy of the attachment list, so later changes to the caller's list
        // do not reach it.
        val attachmentsSnapshot = baseAttachments.toMutableList()
        val contextQuery = promptForContext
        // The search runs on the shared application pool, and its result is brought back to the
        // Swing thread before any UI or state work.
        AppExecutorUtil.getAppExecutorService().execute {
            val contexts = autoContextProvider.findRelevantContexts(contextQuery)
            SwingUtilities.invokeLater {
                // A project closed during the search silently drops the message.
                if (project.isDisposed) return@invokeLater
                val merged = mergeAutoAttachments(attachmentsSnapshot, contexts)
                // Double-check busy state again: something else might have started processing while
                // we were doing the background lookup. If busy now -> enqueue since we already did lookup.
                if (isBusy()) {
                    // store already-enriched attachments (we did work); enqueue with includeAutoContext=false to avoid re-search
                    queueManager.enqueueMessage(promptSnapshot, merged, false, clearInput)
                } else {
                    finalizeSend(promptSnapshot, merged, clearInput, includeAutoContext)
                }
            }
        }
    }

    // Mutates and returns the same list. A candidate is skipped only if an entry with the same
    // non-null navigationPath is already there. For example, with [A(/x)] and candidates [B(/x),
    // C(null), D(/y)], C and D are added. Candidates with a null path are always added, and
    // because the list grows, repeated paths among the candidates are also filtered.
    private fun mergeAutoAttachments(
        attachments: MutableList<ChatAttachment>,
        autoAttachments: List<ChatAttachment>
    ): MutableList<ChatAttachment> {
        autoAttachments.forEach { candidate ->
            val duplicate = attachments.any {
                it.navigationPath == candidate.navigationPath && candidate.navigationPath != null
            }
            if (!duplicate) {
                attachments.add(candidate)
            }
        }
        return attachments
    }

    // Central place where we finally prepare UI and call the LLM.
    private fun finalizeSend(
        trimmed: String,
        attachments: MutableList<ChatAttachment>,
        clearInput: Boolean,
        includeAutoContext: Boolean
    ): Boolean {
        // Routing is computed again from the plain text, because queued and background sends
        // arrive here with only the original input.
        val routed = resolveRoutedPrompt(trimmed)
        val visibleText = routed.visibleText
        val promptText = routed.promptText
        // Budget check
        val budget = budgetInfo(promptText, attachments)
        // Example: max 10000 gives limit95 9500, so used 9501 asks for confirmation and 9500 does
        // not. A max of 0 turns the check off, and toInt truncates fractional limits.
        val limit95 = (budget.max * 0.95).toInt()
        if (budget.max > 0 && budget.used > limit95) {
            val answer = Messages.showYesNoDialog(
                project,
                MyBundle.message("chat.dispatcher.contextBudget.warningBody", budget.used, budget.max),
                MyBundle.message("chat.dispatcher.contextBudget.warningTitle"),
                Messages.getYesButton(),
                Messages.getNoButton(),
                null
            )
            // Any answer but YES, including closing the dialog, aborts before the input is cleared
            // or anything is shown.
            if (answer != Messages.YES) {
                return false
            }
        }

        // Clearing waits until the budget check has passed, so a refused send keeps the typed
        // text.
        if (clearInput) {
            clearInputEditor()
        }

        // The bubble is skipped only when both the visible text and the attachments are empty.
        if (visibleText.isNotEmpty() || attachments.isNotEmpty()) {
            removeOnboardingIfPresent()
            appendUserBubble(messageContainer, visibleText, attachments, project)
            scrollToBottom(scroll)
        }
        // The backend is chosen from the prompt's own route, the execution target and the selected
        // agent key together.
        val routing = resolveEffectiveBackendRoute(
            routed.backendRoute,
            currentExecutionTarget(),
            currentSelectedAgentKey()
        )
        val effectiveRoute = routing
        // routeLabel carries the command override for logs and the metric value, while routeKind
        // is the coarse value for the ROUTE parameter.
        val routeLabel = when (routing) {
            is BackendRoute.Acp -> "acp(${routing.commandOverride ?: "default"})"
            BackendRoute.Bundled -> "bundled"
        }
        val routeKind = when (routing) {
            is BackendRoute.Acp -> "acp"
            BackendRoute.Bundled -> "bundled"
        }
        logDebug(
            "send message len=${promptText.length} attachments=${attachments.size} mode=${currentAgentMode()} model=${currentModelId()} route=$routeLabel"
        )
        metrics.collect(
            Metric.MetricID.CHAT_MESSAGE_SENT,
            buildMap {
                put(Metric.MetricParams.MODE.key, currentAgentMode().name)
                put(Metric.MetricParams.MODEL.key, currentModelId())
                put(Metric.MetricParams.ATTACHMENTS.key, attachments.size.toString())
                put(Metric.MetricParams.VALUE.key, "autoContext=${includeAutoContext};route=${routeLabel}")
                put(Metric.MetricParams.CHAT_ID.key, chatIndex.toString())
                put(Metric.MetricParams.ROUTE.key, routeKind)
                if (routing is BackendRoute.Acp) {
                    // The AGENT parameter exists only for ACP routes, and an explicit command
                    // override takes precedence over the selected agent key.
                    put(Metric.MetricParams.AGENT.key, routing.commandOverride ?: currentSelectedAgentKey())
                }
            }
        )
        // The indicator is recomputed from the input's current text, which is already empty when
        // clearInput was set.
        updateBudgetIndicator(referenceInputText())
        if (!titleGenerated() && visibleText.isNotBlank()) {
            // The flag is set before the async request, so further messages never request again,
            // even if this request returns null.
            setTitleGenerated(true)
            ChatTitleService.getInstance(project).generateTitle(visibleText) { newTitle ->
                if (newTitle != null) {
                    onTitleGenerated(newTitle)
                    metrics.collect(
                        Metric.MetricID.CHAT_TITLE_GENERATED,
                        mapOf(
                            Metric.MetricParams.VALUE.key to newTitle,
                            Metric.MetricParams.CHAT_ID.key to chatIndex.toString()
                        )
                    )
                }
            }
        }

        val settingsState = PluginSettingsState.getInstance()

        when (effectiveRoute) {
            is BackendRoute.Acp -> {
                // Migration runs before acpAgents is read, so the agent list is checked in its
                // migrated form.
                settingsState.ensureAcpAgentsMigrated()
                val hasAgents = settingsState.acpAgents.any { it.command.trim().isNotEmpty() }
                // With no agent that has a non-blank command and no override, a notice is shown
                // instead of sending, and the call still returns true since the user bubble is
                // already on screen.
                if (!hasAgents && effectiveRoute.commandOverride.isNullOrBlank()) {
                    appendAssistantBubble(
                        messageContainer,
                        MyBundle.message("chat.dispatcher.acp.missingAgents")
                    )
                    scrollToBottom(scroll)
                    return true
                }
                // The worktree target needs a repository root. If none can be provided, a notice
                // replaces the send, and other targets pass a null root.
                val acpWorkspaceRoot = if (currentExecutionTarget() == ExecutionTarget.WORKTREE) {
                    ensureWorktreeRoot() ?: run {
                        appendAssistantBubble(
                            messageContainer,
                            MyBundle.message("chat.dispatcher.worktree.missingRepository")
                        )
                        scrollToBottom(scroll)
                        return true
                    }
                } else {
                    null
                }
                sendMessageViaAcp(
                    promptText,
                    attachments,
                    effectiveRoute.commandOverride,
                    acpWorkspaceRoot
                )
                return true
            }

            // Worktree sends always go to the agent, so CHAT is raised to AGENT_CONFIRM and
            // applied first. Outside a worktree, CHAT uses the chat backend and every other mode
            // uses the agent with no root.
            BackendRoute.Bundled -> {
                if (currentExecutionTarget() == ExecutionTarget.WORKTREE) {
                    val worktreeRoot = ensureWorktreeRoot()
                    if (worktreeRoot == null) {
                        appendAssistantBubble(
                            messageContainer,
                            MyBundle.message("chat.dispatcher.worktree.missingRepository")
                        )
                        scrollToBottom(scroll)
                        return true
                    }
                    val worktreeMode = if (currentAgentMode() == AgentMode.CHAT) {
                        AgentMode.AGENT_CONFIRM
                    } else {
                        currentAgentMode()
                    }
                    if (worktreeMode != currentAgentMode()) {
                        applyAgentMode(worktreeMode)
                    }
                    sendMessageViaKoogAgent(promptText, attachments, worktreeRoot)
                    return true
                } else if (currentAgentMode() == AgentMode.CHAT) {
                    sendMessageViaKoogChat(promptText, attachments)
                    return true
                } else {
                    sendMessageViaKoogAgent(promptText, attachments, null)
                    return true
                }
            }
        }
    }
}
