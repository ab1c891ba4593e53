/*
 * Keeps per-chat message and workflow history in the shared maps keyed by chatIndex, and turns
 * agent stream events into Swing chat UI. Streamed text is buffered in an AgentStreamUiState and
 * shown in a flow panel or a preview bubble. Tool updates first flush pending text, then record
 * the call in the active workflow history and render it. completeAgentResponse shows the final
 * text and stores it as an assistant turn, and finishAgentFlow closes the panel and the workflow.
 * The current flow panel and active workflow live with the caller and are reached through getter
 * and setter lambdas. History changes happen on the calling thread, while most UI changes are
 * posted with SwingUtilities.invokeLater.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import com.github.sollerex.cod3.koog.TodoTrackingService
import com.github.sollerex.cod3.markdown.MarkdownRenderingConfig
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.toolWindow.chat.model.AgentStreamUiState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.model.RenderItem
import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel
import com.github.sollerex.cod3.toolWindow.chat.render.ToolRenderer
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.appendDedupedChunk
import com.github.sollerex.cod3.toolWindow.chat.util.appendUserBubble
import com.github.sollerex.cod3.toolWindow.chat.util.looksLikePlanResponse
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.github.sollerex.cod3.util.MarkdownFixUtils
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.math.min

/**
 * Manages all content rendering logic for the chat panel:
 * - UI message rendering (user/assistant bubbles)
 * - Agent flow orchestration
 * - Tool call timeline rendering
 * - Streaming message handling
 * - Content formatting and cleanup
 */
class ChatContentManager(
    private val project: Project,
    private val chatIndex: Int,
    private val messages: MutableMap<Int, MutableList<ChatMessage>>,
    private val agentWorkflows: MutableMap<Int, MutableList<AgentWorkflowHistory>>,
    private val metrics: MetricService,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val toolRenderer: ToolRenderer,
    private val changeSummaryPanelManager: ChatChangeSummaryPanelManager,
    private val onHistoryChanged: () -> Unit,
    private val logDebug: (String) -> Unit,
    private val reportStreamingFailure: (String, Throwable) -> Unit,
    private val stopThinkingIndicator: () -> Unit,
    private val currentInputText: () -> String,
    private val updateBudgetIndicator: (String, String?) -> Unit,
    private val setStreamingAssistantTokens: (Int) -> Unit,
    private val setLastAssistantHadPlan: (Boolean) -> Unit,
    private val refreshMessagePanel: () -> Unit,
    private val scrollToBottom: () -> Unit,
    private val getAgentFlowPanelState: () -> AgentFlowPanel?,
    private val setAgentFlowPanelState: (AgentFlowPanel?) -> Unit,
    private val getActiveWorkflowHistoryState: () -> AgentWorkflowHistory?,
    private val setActiveWorkflowHistoryState: (AgentWorkflowHistory?) -> Unit
) {
    // Notifies history listeners on the EDT
    private fun notifyHistoryChanged() {
        // On the EDT, listeners run before this returns; from any other thread they are queued, so
        // the caller continues before they see the change.
        if (SwingUtilities.isEventDispatchThread()) {
            onHistoryChanged.invoke()
        } else {
            SwingUtilities.invokeLater { onHistoryChanged() }
        }
    }

    /**
     * Returns the conversation history for the current chat.
     */
    fun currentConversation(): MutableList<ChatMessage> =
        messages.getOrPut(chatIndex) { mutableListOf() }

    /**
     * Returns the agent workflow history for the current chat.
     */
    fun currentWorkflows(): MutableList<AgentWorkflowHistory> =
        agentWorkflows.getOrPut(chatIndex) { mutableListOf() }

    /**
     * Records a user message turn.
     */
    fun recordUserTurn(content: String, attachments: List<ChatAttachment>) {
        // currentConversation creates an empty list for this chat on first use. The budget gets
        // null preview text because no assistant text is streaming at this point.
        currentConversation().add(ChatMessage(role = ChatRole.USER, content = content, attachments = attachments))
        notifyHistoryChanged()
        logDebug("user turn recorded len=${content.length} attachments=${attachments.size}")
        updateBudget(null)
    }

    /**
     * Records an assistant message turn.
     */
    fun recordAssistantTurn(content: String) {
        // Text is normalized with MarkdownFixUtils.fixAll and trimmed before storing. A blank
        // result is dropped entirely, so it adds no history entry, does not reset the token
        // counter and does not touch the plan flag.
        val clean = formatAssistantText(content).trim()
        if (clean.isEmpty()) return
        currentConversation().add(ChatMessage(role = ChatRole.ASSISTANT, content = clean))
        // The streaming token count returns to zero because this text is now persisted.
        setStreamingAssistantTokens(0)
        notifyHistoryChanged()
        logDebug("assistant turn recorded len=${clean.length}")
        updateBudget(null)
        setLastAssistantHadPlan(looksLikePlanResponse(clean))
    }

    /**
     * Renders streaming text chunks from the agent.
     */
    fun renderAgentTextDelta(state: AgentStreamUiState, chunk: String) {
        // Empty chunks return before any logging or budget work.
        if (chunk.isEmpty()) return
        val accBefore = state.accumulatedText.length
        val transcriptBefore = state.transcriptText.length
        // Both buffers take the chunk. accumulatedText is cleared at flushes and tool boundaries,
        // but transcriptText is only appended to here, so it holds the whole response;
        // completeAgentResponse falls back to it when the final text is blank.
        appendDedupedChunk(state.accumulatedText, chunk) { logDebug("[ui-assembly][acc] $it") }
        appendDedupedChunk(state.transcriptText, chunk) { logDebug("[ui-assembly][transcript] $it") }
        logDebug(
            "[ui-assembly] chunkLen=${chunk.length} acc=${accBefore}->${state.accumulatedText.length} " +
                "transcript=${transcriptBefore}->${state.transcriptText.length} chunk=\"${previewForLog(chunk)}\""
        )
        // The whole accumulated buffer is reformatted on every chunk, not just the new chunk. The
        // budget indicator gets this preview even when it is blank.
        val cleaned = formatAssistantText(state.accumulatedText.toString())
        updateBudget(cleaned)
        if (cleaned.isBlank()) return
        state.renderedAnyText = true
        val flow = agentFlowPanel()
        // With a flow panel, the preview bubble is removed before the text goes into the panel, so
        // the text is not shown in both places. Without a panel, the first chunk creates a bubble
        // tracked in bubbleRef, and later chunks rewrite it with the full cleaned text.
        if (flow != null) {
            SwingUtilities.invokeLater {
                detachStreamingPreviewBubble(state)
                flow.appendText(cleaned)
                scrollToBottom()
            }
        } else {
            SwingUtilities.invokeLater {
                // bubbleRef is read inside the EDT task. Tasks queued for earlier chunks run
                // first, so a bubble created by one of them is reused rather than duplicated.
                val bubble = state.bubbleRef.get()
                if (bubble == null) {
                    val newBubble = appendAssistantBubble(messageContainer, cleaned)
                    state.bubbleRef.set(newBubble)
                } else {
                    bubble.updateText(cleaned, markdown = true)
                }
                scrollToBottom()
            }
        }
    }

    /**
     * Flushes buffered agent text into an assistant bubble.
     */
    fun flushAgentText(state: AgentStreamUiState) {
        val raw = state.accumulatedText.toString()
        val text = formatAssistantText(raw).trim()
        // Whitespace-only text just resets the buffer and drops the bubble reference, without any
        // UI work.
        if (text.isBlank()) {
            state.accumulatedText.setLength(0)
            state.bubbleRef.set(null)
            return
        }
        state.renderedAnyText = true
        SwingUtilities.invokeLater {
            // getAndSet(null) unlinks the preview bubble from the state, so the next delta starts
            // a new bubble instead of overwriting this finished one.
            val bubble = state.bubbleRef.getAndSet(null)
            if (bubble != null) {
                bubble.updateText(text, markdown = true)
            } else {
                appendAssistantBubble(messageContainer, text)
            }
            scrollToBottom()
        }
        // The buffer is cleared right away on the calling thread. The queued task already captured
        // text, so it is unaffected.
        state.accumulatedText.setLength(0)
        updateBudget(null)
    }

    /**
     * Flushes buffered text before a tool call if this is the first time seeing the tool.
     */
    fun flushAgentTextBeforeTool(state: AgentStreamUiState, toolId: String) {
        // seenTools.add is true only the first time an id appears, so only the first update of
        // each tool flushes. For example, updates for ids a, a, b flush at the first a and at b.
        if (state.seenTools.add(toolId)) {
            if (state.accumulatedText.isNotEmpty()) {
                val text = formatAssistantText(state.accumulatedText.toString()).trim()
                if (text.isNotBlank()) {
                    // This creates the flow panel if none exists, so text written before the first
                    // tool moves from the preview bubble into the panel.
                    val flow = ensureAgentFlowPanel()
                    SwingUtilities.invokeLater {
                        detachStreamingPreviewBubble(state)
                        flow.appendText(text)
                        scrollToBottom()
                    }
                } else {
                    // For whitespace-only text the preview bubble is still removed, but nothing is
                    // appended.
                    SwingUtilities.invokeLater { detachStreamingPreviewBubble(state) }
                }
                state.accumulatedText.setLength(0)
                updateBudget(null)
            }
        }
    }

    /**
     * Renders a tool call update in the agent flow panel.
     */
    fun renderAgentToolUpdate(state: AgentStreamUiState, rawViewModel: ToolCallViewModel, isFinal: Boolean) {
        // Flushing first places the text that came before this tool above the tool's row.
        flushAgentTextBeforeTool(state, rawViewModel.id)
        ensureAgentFlowPanel()
        // With the old renderer, newlines in the status are flattened to spaces.
        val viewModel =
            if (MarkdownRenderingConfig.isNewRendererEnabled) {
                rawViewModel
            } else {
                rawViewModel.copy(statusText = rawViewModel.statusText?.replace('\n', ' '))
            }

        // Thought tools are recorded but get no tool row. Their text becomes the panel's trailing
        // thought once per id, through renderedThoughtTools, when the update is final or its
        // status says completed.
        if (isThoughtTool(viewModel)) {
            recordToolCall(viewModel)
            if (isFinal || viewModel.statusText?.contains("completed", ignoreCase = true) == true) {
                if (state.renderedThoughtTools.add(viewModel.id)) {
                    extractThoughtText(viewModel)?.let { thoughtText ->
                        state.latestThoughtText = thoughtText
                        val panel = ensureAgentFlowPanel()
                        SwingUtilities.invokeLater {
                            panel.setTrailingThought(thoughtText)
                            scrollToBottom()
                        }
                    }
                }
            }
            activeWorkflowHistory()?.let { updateWorkflowTimeline(it) }
            return
        }

        // Ordinary tools are recorded and rendered; isFinal is passed as the isInitial flag. The
        // latest thought is applied again and a new text block is started, so later streamed text
        // appears after this row.
        recordToolCall(viewModel)
        toolRenderer.render(viewModel, isInitial = isFinal)
        state.latestThoughtText?.let { thoughtText ->
            SwingUtilities.invokeLater {
                agentFlowPanel()?.setTrailingThought(thoughtText)
            }
        }
        agentFlowPanel()?.startNewTextBlock()
        activeWorkflowHistory()?.let { updateWorkflowTimeline(it) }
        val nameLower = viewModel.name?.lowercase() ?: ""
        if (isFinal) {
            if (nameLower in listOf("todo_write", "todo_read")) {
                SwingUtilities.invokeLater {
                    val sessionId = chatIndex.toString()
                    val todos = TodoTrackingService.getInstance(project).getTodos(sessionId)
                    changeSummaryPanelManager.updateTodoProgress(todos)
                }
            }
        }
    }

    /**
     * Completes an agent response and renders the final text.
     */
    fun completeAgentResponse(state: AgentStreamUiState, finalText: String, sourceTag: String) {
        // A blank finalText falls back to the full streamed transcript.
        val normalizedFinal = formatAssistantText(
            if (finalText.isBlank()) state.transcriptText.toString() else finalText
        )
        // Returns false when the conversation is empty. Example: if history ends with the
        // assistant message "Done." and the final text is "Done. ", the two match after trimming
        // and the call returns early.
        val persistedDuplicate = currentConversation().lastOrNull()?.let { last ->
            last.role == ChatRole.ASSISTANT && last.content.trim() == normalizedFinal.trim()
        } ?: false
        if (state.finalDelivered || persistedDuplicate) return
        // The flag is set before the UI task is queued, so a second call made before the EDT runs
        // is also ignored.
        state.finalDelivered = true
        logDebug("$sourceTag completed len=${normalizedFinal.length}")
        SwingUtilities.invokeLater {
            agentFlowPanel()?.let {
                // Remove previous text entries and finalize the panel
                it.clearTextEntries()
                it.markFinished()
            }
            stopThinkingIndicator()
            val bubble = state.bubbleRef.get()
            if (bubble != null) {
                bubble.updateText(normalizedFinal, markdown = true)
            } else if (normalizedFinal.isNotBlank()) {
                val created = appendAssistantBubble(messageContainer, normalizedFinal)
                state.bubbleRef.set(created)
            }
            scrollToBottom()
        }
        // The turn is persisted on the calling thread. recordAssistantTurn skips it if the text is
        // blank after trimming.
        recordAssistantTurn(normalizedFinal)
    }

    private fun formatAssistantText(raw: String): String = MarkdownFixUtils.fixAll(raw)

    /**
     * Handles streaming errors gracefully.
     */
    fun handleAgentStreamError(throwable: Throwable, sourceTag: String) {
        // A null message falls back to the exception's simple class name.
        val msg = throwable.message ?: throwable.javaClass.simpleName
        // Coroutine cancellation is treated as a pause, not a failure.
        if (msg.contains("StandaloneCoroutine was cancelled")) {
            logDebug("$sourceTag paused")
            return
        }
        logDebug("$sourceTag error: $msg")
        SwingUtilities.invokeLater {
            agentFlowPanel()?.markFinished()
        }
        reportStreamingFailure(sourceTag, throwable)
    }

    /**
     * Finishes the current agent flow panel.
     */
    fun finishAgentFlow() {
        // When a workflow is active, it is stamped finished, its final summary is pushed to the
        // panel, and the panel stays in the chat as a record. Otherwise the panel is removed. In
        // both cases the panel state is cleared, so the next tool creates a fresh panel.
        val panel = agentFlowPanel()
        val shouldKeepSummary = activeWorkflowHistory() != null
        if (shouldKeepSummary) {
            activeWorkflowHistory()?.let { history ->
                history.markFinished(System.currentTimeMillis())
                updateWorkflowTimeline(history, panel)
            }
        }
        panel?.markFinished()
        if (shouldKeepSummary) {
            markWorkflowFinished()
        } else {
            panel?.removeFromContainer()
        }
        setAgentFlowPanel(null)
    }

    /**
     * Renders existing conversation from history.
     */
    fun renderExistingConversation() {
        // Reading the map directly does not create an entry for an empty chat, but
        // currentWorkflows does create one.
        val items = messages[chatIndex] ?: emptyList()
        val workflows = currentWorkflows().sortedBy { it.insertAfterMessage }
        if (items.isEmpty() && workflows.isEmpty()) return
        logDebug("render existing chat items=${items.size} workflows=${workflows.size}")

        // Messages and workflows are merged so that a workflow with insertAfterMessage k comes
        // after the first k messages. Example: messages m0, m1, m2 and workflows with values 0 and
        // 2 give W0, m0, m1, W2, m2. Workflows whose value is at or past the message count go at
        // the end.
        val scheduleItems = buildList {
            var workflowIndex = 0
            items.forEachIndexed { index, message ->
                while (workflowIndex < workflows.size &&
                    workflows[workflowIndex].insertAfterMessage <= index
                ) {
                    add(RenderItem.Workflow(workflows[workflowIndex]))
                    workflowIndex += 1
                }
                add(RenderItem.Message(message))
            }
            while (workflowIndex < workflows.size) {
                add(RenderItem.Workflow(workflows[workflowIndex]))
                workflowIndex += 1
            }
        }

        // Rendering is split into separate EDT tasks of 20 items each. Example: 45 items run as
        // tasks of 20, 20 and 5, followed by a scroll task.
        val batchSize = 20
        var index = 0
        
        // lateinit lets the lambda refer to itself so it can queue the next batch.
        lateinit var renderBatch: () -> Unit
        renderBatch = {
            val end = min(index + batchSize, scheduleItems.size)
            for (i in index until end) {
                when (val item = scheduleItems[i]) {
                    is RenderItem.Message -> {
                        when (item.message.role) {
                            ChatRole.USER -> appendUserBubble(
                                messageContainer,
                                item.message.content,
                                item.message.attachments,
                                project
                            )
                            ChatRole.ASSISTANT -> appendAssistantBubble(
                                messageContainer,
                                item.message.content
                            )
                            // TOOL messages are not drawn. SYSTEM messages are drawn as change
                            // summaries, not bubbles.
                            ChatRole.TOOL -> { /* noop */ }
                            ChatRole.SYSTEM -> changeSummaryPanelManager.renderChangeSummaryFromMessage(item.message.content)
                        }
                    }

                    is RenderItem.Workflow -> renderWorkflowHistory(item.history)
                }
            }
            index = end
            if (index < scheduleItems.size) {
                SwingUtilities.invokeLater(renderBatch)
            } else {
                SwingUtilities.invokeLater { scrollToBottom() }
            }
        }
        SwingUtilities.invokeLater(renderBatch)
    }

    /**
     * Matches the name "thinking" or "thought" exactly after trim and lowercasing, or a title that
     * starts with either word. Example: the title "Thought for 3s" matches.
     */
    fun isThoughtTool(viewModel: ToolCallViewModel): Boolean {
        val name = viewModel.name?.trim()?.lowercase() ?: ""
        if (name == "thinking" || name == "thought") return true
        val title = viewModel.title?.trim()?.lowercase() ?: ""
        return title.startsWith("thinking") || title.startsWith("thought")
    }

    /**
     * Prefers an argument whose key is "thought" in any case, after normalization. Otherwise it
     * uses the first output entry that normalizes to a non-null value. Blank results become null.
     */
    fun extractThoughtText(viewModel: ToolCallViewModel): String? {
        val fromArgs = viewModel.arguments.entries
            .firstOrNull { it.key.equals("thought", ignoreCase = true) }
            ?.value
            ?.let { ChatUiTextUtils.normalizeWrapSymbols(it)?.trim() }
        if (!fromArgs.isNullOrBlank()) {
            return fromArgs
        }
        return viewModel.output.firstNotNullOfOrNull { normalizeThoughtOutput(it) }
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * A saved workflow that looks finished but is not flagged gets a finished state with
     * stableFinishedAt, and listeners are told so the fix is persisted.
     */
    private fun renderWorkflowHistory(history: AgentWorkflowHistory) {
        val finishedForRender = isWorkflowFinishedForRestore(history)
        if (finishedForRender && (!history.finished || history.finishedAt == null)) {
            history.markFinished(history.stableFinishedAt())
            notifyHistoryChanged()
        }
        // A new panel is built and tools are replayed into it through toolRenderer's targetPanel.
        // The last thought is applied again after each later tool, so it stays after the newest
        // row.
        val panel = AgentFlowPanel(messageContainer, scroll)
        panel.setWorking()
        var trailingThought: String? = null
        history.toolCalls.forEach { tool ->
            if (isThoughtTool(tool)) {
                extractThoughtText(tool)?.let {
                    trailingThought = it
                    panel.setTrailingThought(it)
                }
                return@forEach
            }
            toolRenderer.render(tool, isInitial = true, targetPanel = panel)
            trailingThought?.let { panel.setTrailingThought(it) }
        }
        // appliedFinished passes the computed state, so the summary agrees with the restore
        // decision even when history.finished was false.
        updateWorkflowTimeline(history, panel, appliedFinished = finishedForRender)
        if (finishedForRender) {
            panel.markFinished()
        }
    }

    private fun normalizeThoughtOutput(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null
        // Example: "[Thinking recorded: check tests...]" yields "check tests". Text that does not
        // match is normalized whole.
        val match = Regex("^\\[Thinking recorded:\\s*(.*)]$").matchEntire(trimmed)
        return if (match != null) {
            val extracted = match.groupValues.getOrNull(1)?.trim()?.removeSuffix("...")
            extracted?.let { ChatUiTextUtils.normalizeWrapSymbols(it) }
        } else {
            ChatUiTextUtils.normalizeWrapSymbols(trimmed)
        }
    }

    /**
     * A workflow counts as finished if it is flagged finished, or if it has tools and no tool
     * status contains running, pending or await, ignoring case. Example: "Completed" and "Failed"
     * count as finished; "Awaiting approval" does not. An empty tool list counts as unfinished.
     */
    private fun isWorkflowFinishedForRestore(history: AgentWorkflowHistory): Boolean {
        if (history.finished) return true
        if (history.toolCalls.isEmpty()) return false
        val hasStillActiveTool = history.toolCalls.any { tool ->
            val status = tool.statusText?.trim()?.lowercase().orEmpty()
            status.contains("running") || status.contains("pending") || status.contains("await")
        }
        return !hasStillActiveTool
    }

    private fun startAgentWorkflowHistory(): AgentWorkflowHistory {
        // insertAfterMessage is the conversation size at start, which renderExistingConversation
        // uses to place the workflow after the messages that existed then.
        val history = AgentWorkflowHistory(insertAfterMessage = currentConversation().size)
        currentWorkflows().add(history)
        setActiveWorkflowHistory(history)
        return history
    }

    private fun recordToolCall(viewModel: ToolCallViewModel) {
        // A workflow history is started lazily on the first tool call with no active history.
        // upsertToolCall then adds or updates the call.
        val history = activeWorkflowHistory() ?: startAgentWorkflowHistory()
        history.upsertToolCall(viewModel)
        
        // The metric value falls back from name to title to "unknown".
        metrics.collect(
            Metric.MetricID.CHAT_TOOL_CALLED,
            mapOf(
                Metric.MetricParams.VALUE.key to (viewModel.name ?: viewModel.title ?: "unknown"),
                Metric.MetricParams.STATUS.key to (viewModel.statusText ?: ""),
                Metric.MetricParams.CHAT_ID.key to chatIndex.toString()
            )
        )
        
        notifyHistoryChanged()
    }

    private fun markWorkflowFinished() {
        // Without an active workflow this does nothing.
        val history = activeWorkflowHistory() ?: return
        history.markFinished(System.currentTimeMillis())
        notifyHistoryChanged()
        setActiveWorkflowHistory(null)
    }

    private fun updateWorkflowTimeline(
        history: AgentWorkflowHistory,
        targetPanel: AgentFlowPanel? = null,
        appliedFinished: Boolean? = null
    ) {
        // Values are read on the calling thread before any hop to the EDT, so the summary reflects
        // the state at call time. A null panel makes this a no-op.
        val panel = targetPanel ?: agentFlowPanel()
        val steps = history.toolCalls.size
        val durationMs = history.durationMs()
        val lastStatus = history.toolCalls.lastOrNull()?.statusText
        val finished = appliedFinished ?: history.finished
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                panel?.updateSummary(steps, durationMs, lastStatus, finished)
            }
        } else {
            panel?.updateSummary(steps, durationMs, lastStatus, finished)
        }
    }

    private fun ensureAgentFlowPanel(): AgentFlowPanel {
        val current = agentFlowPanel()
        // An existing panel is reused. If the active history was cleared, it is relinked to the
        // most recent unfinished workflow, which may be null.
        if (current != null) {
            if (activeWorkflowHistory() == null) {
                setActiveWorkflowHistory(currentWorkflows().lastOrNull { wf -> !wf.finished })
            }
            return current
        }
        // A new panel is stored in shared state at once, on the calling thread, so later calls
        // reuse it. setWorking is always run on the EDT.
        val panel = AgentFlowPanel(messageContainer, scroll)
        setAgentFlowPanel(panel)
        if (SwingUtilities.isEventDispatchThread()) {
            panel.setWorking()
        } else {
            SwingUtilities.invokeLater { panel.setWorking() }
        }
        return panel
    }

    private fun detachStreamingPreviewBubble(uiState: AgentStreamUiState) {
        // getAndSet unlinks the bubble from the state even when it is not found in the container.
        // A wrapper that is a direct child of the container is removed; otherwise the bubble
        // itself is removed if it is a direct child. The panel is refreshed in either case.
        val bubble = uiState.bubbleRef.getAndSet(null) ?: return
        val parent = bubble.parent as? JComponent
        if (parent != null && parent.parent === messageContainer) {
            messageContainer.remove(parent)
        } else if (bubble.parent === messageContainer) {
            messageContainer.remove(bubble)
        }
        refreshMessagePanel()
    }

    private fun updateBudget(assistantPreviewText: String?) {
        // Calls from other threads post themselves to the EDT, so currentInputText and the
        // indicator are only touched there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                updateBudget(assistantPreviewText)
            }
            return
        }
        updateBudgetIndicator(currentInputText(), assistantPreviewText)
    }

    /**
     * These accessors delegate to the caller's lambdas, so panel and workflow state are shared
     * with the owner, not held here.
     */
    private fun agentFlowPanel(): AgentFlowPanel? = getAgentFlowPanelState()
    private fun setAgentFlowPanel(panel: AgentFlowPanel?) = setAgentFlowPanelState(panel)
    private fun activeWorkflowHistory(): AgentWorkflowHistory? = getActiveWorkflowHistoryState()
    private fun setActiveWorkflowHistory(history: AgentWorkflowHistory?) = setActiveWorkflowHistoryState(history)

    /**
     * Tabs and line breaks are escaped before truncation, so each escape uses two of the 220
     * characters.
     */
    private fun previewForLog(raw: String, maxChars: Int = 220): String {
        return raw
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .take(maxChars)
    }

}
