package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpAuthErrorParser
import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.acp.AcpSessionSelectControl
import com.github.sollerex.cod3.acp.AcpSessionSelectOption
import com.github.sollerex.cod3.acp.AcpStreamEvent
import com.github.sollerex.cod3.acp.OpenCodeOnboardingSupport
import com.github.sollerex.cod3.koog.KoogChatStreamEvent
import com.github.sollerex.cod3.koog.KoogStreamEvent
import com.github.sollerex.cod3.koog.koogAgentService
import com.github.sollerex.cod3.koog.subagents.SubagentDefinition
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentStreamUiState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.model.toViewModel
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.chat.ChatBubble
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.github.sollerex.cod3.util.Branding
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class ChatController(
    private val project: Project,
    private val chatIndex: Int,
) {
    private val logger = Logger.getInstance(ChatController::class.java)

    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var scroll: JScrollPane

    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    private lateinit var referencePopupProvider: ReferencePopupProvider

    private var activeJob: Job? = null
    private val changeTracker = AgentChangeTracker.getInstance()

    private fun optionSearchText(option: AcpSessionSelectOption): String =
        buildString {
            append(option.value)
            append(' ')
            append(option.name)
            append(' ')
            append(option.description.orEmpty())
        }

    private fun AcpSessionSelectControl.onAcpOptionSelected(option: AcpSessionSelectOption) {
        applyAcpControlSelection(this, option.value)
    }

    private fun onAcpControlApplied(snapshot: AcpSessionControlsSnapshot?, error: Throwable?) {
        SwingUtilities.invokeLater {
            // On failure the snapshot is kept as it was, and the toolbar and route controls are
            // refreshed so they show the previous selection again.
            if (error != null) {
                logger.warn("Failed to apply ACP control selection", error)
                Messages.showErrorDialog(
                    project,
                    error.message ?: "Failed to apply ACP control.",
                    Branding.name,
                )
                getControlsToolbar().refreshAgentModeButton()
                getControlsToolbar().adjustForCurrentWidth()
                refreshAcpRouteControls()
                return@invokeLater
            }

            acpControlsSnapshot = snapshot
            renderRouteInputControls()
            getControlsToolbar().refreshAgentModeButton()
            getControlsToolbar().adjustForCurrentWidth()
            // The popup provider is lateinit and may not exist yet when this callback fires, so
            // the budget is only recomputed from the input text once it does.
            if (::referencePopupProvider.isInitialized) {
                getContextStatusBar().updateBudgetIndicator(referencePopupProvider.editorTextField.text)
            }
        }
    }

    private fun onChatInputSubmitted(text: String): Boolean = sendMessage(text)

    private fun onAcpStreamEvent(state: AgentStreamUiState, event: AcpStreamEvent) {
        when (event) {
            is AcpStreamEvent.AgentContentText -> {
                getContentManager().renderAgentTextDelta(state, event.text)
            }
            is AcpStreamEvent.PlanUpdate -> {
                // Pending agent text is flushed first so it appears before the plan.
                getContentManager().flushAgentText(state)
                getChangeSummaryPanelManager().updateInlinePlan(event.entries)
                // An empty plan update clears the flag.
                setLastAssistantHadPlan(event.entries.isNotEmpty())
                getMetrics().collect(
                    Metric.MetricID.CHAT_PLAN_RENDERED,
                    mapOf(
                        Metric.MetricParams.COUNT.key to event.entries.size.toString(),
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                    )
                )
                logDebug("acp plan update entries=${event.entries.size}")
            }
            is AcpStreamEvent.UsageUpdate -> {
                // Before the input exists, the budget is updated without the draft text.
                if (::referencePopupProvider.isInitialized) {
                    getContextStatusBar().updateBudgetIndicator(referencePopupProvider.editorTextField.text)
                } else {
                    getContextStatusBar().updateBudgetIndicator()
                }
                logDebug("acp usage update used=${event.usage.usedTokens} size=${event.usage.maxTokens}")
            }
            is AcpStreamEvent.ToolCallUpdate -> {
                getContentManager().renderAgentToolUpdate(state, event.toolCall.toViewModel(), event.final)
                logDebug("acp tool update id=${event.toolCall.id} final=${event.final}")
            }
            is AcpStreamEvent.Completed -> {
                getContentManager().completeAgentResponse(state, state.accumulatedText.toString(), "acp chat")
            }
            is AcpStreamEvent.Error -> {
                getContentManager().handleAgentStreamError(event.throwable, "acp chat")
                showAcpAuthRequiredMessageIfNeeded(event.throwable)
            }
        }
    }

    private fun onAcpAuthActionResult(
        button: JButton,
        authRedirectUrl: String?,
        error: Throwable?,
    ) {
        SwingUtilities.invokeLater {
            // The button is re-enabled on both success and failure.
            button.isEnabled = true
            if (error != null) {
                logger.warn("ACP authentication action failed", error)
                (authRedirectUrl ?: AcpAuthErrorParser.findAuthenticationRedirectUrl(error))?.let(BrowserUtil::browse)
                return@invokeLater
            }

            clearAcpAuthRequiredMessage()
            appendAcpAuthSuccessMessage()
            refreshAcpRouteControls()
        }
    }

    private fun matchesPersistedAssistantMessage(
        persisted: String,
        message: ChatMessage,
    ): Boolean = message.role == ChatRole.ASSISTANT && message.content.trim() == persisted

    private fun uninstallNe0Agent(
        settings: PluginSettingsState,
    ): OpenCodeOnboardingSupport.UninstallResult = OpenCodeOnboardingSupport.uninstallNe0Agent(settings)

    private fun uninstallOpenCodeAgent(
        settings: PluginSettingsState,
    ): OpenCodeOnboardingSupport.UninstallResult = OpenCodeOnboardingSupport.uninstallOpenCodeAgent(settings)

    private fun onKoogChatEvent(
        accumulatedText: StringBuilder,
        bubbleRef: AtomicReference<ChatBubble?>,
        finalDelivered: Ref.BooleanRef,
        event: KoogChatStreamEvent,
    ) {
        when (event) {
            is KoogChatStreamEvent.ContentDelta -> {
                appendStreamingAssistant(accumulatedText, bubbleRef, event.text)
            }
            is KoogChatStreamEvent.Completed -> {
                // Completed may arrive more than once; the flag is set here, before the UI work is
                // queued, so a second event cannot add another bubble or record the turn twice.
                if (finalDelivered.element) return
                finalDelivered.element = true
                // A blank final response falls back to the text streamed so far.
                val finalText = event.response.ifBlank { accumulatedText.toString() }
                logDebug("koog chat completed len=${finalText.length}")
                SwingUtilities.invokeLater {
                    val existing = bubbleRef.get()
                    if (existing != null) {
                        existing.updateText(finalText, true)
                    } else if (finalText.isNotBlank()) {
                        bubbleRef.set(messageContainer.appendAssistantBubble(finalText))
                    }
                    scroll.scrollToBottom()
                }

                // This runs on the stream thread, right after the bubble update is queued, not
                // inside it.
                recordAssistantTurn(finalText)
            }
            is KoogChatStreamEvent.Error -> {
                val errorMessage = event.throwable.message ?: event.throwable.javaClass.simpleName
                // Cancellation of the streaming coroutine also ends up here; it is dropped so a
                // user stop is neither logged as a failure nor sent to the debug log.
                if (errorMessage.contains("StandaloneCoroutine was cancelled")) {
                    return
                }
                logDebug("koog chat error: $errorMessage")
                logger.warn("[koog chat] streaming failed", event.throwable)
            }
        }
    }

    private fun subagentDisplayName(subagent: SubagentDefinition): CharSequence = subagent.name

    private fun onKoogAgentEvent(state: AgentStreamUiState, event: KoogStreamEvent) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> {
                // Empty deltas are skipped so no empty render or log entry is produced.
                if (event.text.isNotEmpty()) {
                    logDebug("koog agent delta len=${event.text.length}")
                    getContentManager().renderAgentTextDelta(state, event.text)
                }
            }
            is KoogStreamEvent.ReasoningDelta -> {
                val reasoningText = ChatUiTextUtils.normalizeWrapSymbols(event.text)
                if (reasoningText.isNotEmpty()) {
                    logDebug("koog agent reasoning delta len=${reasoningText.length}")
                    // Open the collapsible thinking section only once per response
                    val prefix = if (state.accumulatedText.contains("► **THINKING**")) {
                        ""
                    } else {
                        "\n\n<details>\n<summary>► **THINKING**</summary>\n\n"
                    }
                    getContentManager().renderAgentTextDelta(state, prefix + reasoningText)
                }
            }
            is KoogStreamEvent.ToolCallUpdate -> {
                val status = event.snapshot.status?.lowercase()
                // A null status never counts as awaiting. The lowercase substring match covers
                // values such as "PENDING" or "awaiting_approval".
                val awaitingDecision = status?.contains("pending") == true ||
                    status?.contains("await") == true
                if (awaitingDecision) {
                    logDebug("koog agent tool pending id=${event.snapshot.id} name=${event.snapshot.name}")
                    val decision = shouldExecuteTool(event.snapshot.name, event.snapshot.arguments)
                    project.koogAgentService().resolvePendingTool(event.snapshot.id, decision)
                    // The decision is passed back first; a rejected tool is never rendered.
                    if (!decision) {
                        return
                    }
                }

                getContentManager().renderAgentToolUpdate(state, event.snapshot.toViewModel(), event.final)
                logDebug("koog agent tool update id=${event.snapshot.id} final=${event.final} status=${event.snapshot.status}")
            }
            is KoogStreamEvent.Completed -> {
                val finalText = event.response.ifBlank { state.accumulatedText.toString() }
                getContentManager().completeAgentResponse(state, finalText, "koog agent")
            }
            is KoogStreamEvent.Error -> {
                getContentManager().handleAgentStreamError(event.throwable, "koog agent")
            }
        }
    }

    private fun onStreamingJobFinished(job: Job, cause: Throwable?) {
        SwingUtilities.invokeLater {
            // Only the job that is still active may reset the UI; a late completion from a
            // replaced job would otherwise re-enable input and clear the indicator while a newer
            // stream is running.
            if (activeJob == job) {
                activeJob = null
                setStreamingAssistantTokens(0)
                getStreamingUiManager().stopThinkingIndicator()
                getStreamingUiManager().showSendButton()
                getStreamingUiManager().setInputEnabled(true)
                getContentManager().finishAgentFlow()

                // The batch is closed before reading stats so the summary includes the edits from
                // the turn that just ended.
                changeTracker.completeBatch(chatIndex)
                getChangeSummaryPanelManager().updateChangeSummary(changeTracker.getStats(chatIndex))
                getContextStatusBar().updateBudgetIndicator(referencePopupProvider.editorTextField.text)

                // A null cause means normal completion; cancelled or failed runs get no
                // change-summary bubble.
                if (cause == null) {
                    getChangeSummaryPanelManager().appendChangeSummaryBubbleToChat()
                }

                // This runs last so the next queued message starts only after the send button,
                // input and token count are reset.
                getQueueManager().dispatchNextQueuedMessage()
            }
        }
    }

}
