/*
 * Runs one chat conversation: buildChatContent assembles the Swing view, and helpers created
 * lazily get lambdas that read and write the per-chat values kept in ChatControllerState. Sent
 * text goes to messageDispatcher. The ACP, koog chat and koog agent senders it is given each
 * record the user turn, prepare the streaming UI, start a service job and hand it to
 * attachStreamingJob. Stream events go to contentManager or to bubble code here, and
 * onStreamingJobFinished restores the input, closes the change batch and releases the next queued
 * message. The key "__default__" selects the bundled route; any other key names an ACP agent.
 * createPanel must run first, because several helpers capture lateinit views when created.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpAuthErrorParser
import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.AcpRegistryAgent
import com.github.sollerex.cod3.acp.AcpRegistryInstallDialog
import com.github.sollerex.cod3.acp.AcpRegistryService
import com.github.sollerex.cod3.acp.AcpRegistrySupport
import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.acp.AcpSessionSelectControl
import com.github.sollerex.cod3.acp.AcpSessionSelectOption
import com.github.sollerex.cod3.acp.AcpStreamEvent
import com.github.sollerex.cod3.acp.OpenCodeCustomProvider
import com.github.sollerex.cod3.acp.OpenCodeOnboardingSupport
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.GitWorktreeService
import com.github.sollerex.cod3.koog.KoogChatStreamEvent
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.koog.KoogStreamEvent
import com.github.sollerex.cod3.koog.PendingEditsService
import com.github.sollerex.cod3.koog.koogAgentService
import com.github.sollerex.cod3.koog.koogChatService
import com.github.sollerex.cod3.koog.skills.SkillExecutor
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.koog.subagents.SubagentDefinition
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.content.ChatChangeSummaryPanelManager
import com.github.sollerex.cod3.toolWindow.chat.content.ChatContentManager
import com.github.sollerex.cod3.toolWindow.chat.message.AutoContextProvider
import com.github.sollerex.cod3.toolWindow.chat.message.ChatMessageDispatcher
import com.github.sollerex.cod3.toolWindow.chat.message.ChatQueueManager
import com.github.sollerex.cod3.toolWindow.chat.message.ChatSlashCommandHandler
import com.github.sollerex.cod3.toolWindow.chat.message.ChatToolApprovalHandler
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.AgentStreamUiState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAgentOption
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.QueuedMessage
import com.github.sollerex.cod3.toolWindow.chat.model.toViewModel
import com.github.sollerex.cod3.toolWindow.chat.render.ToolRenderer
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.service.ChatContextBudgetService
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentModeOverrideOption
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatContextStatusBar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatControlsToolbar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputBarBuilder
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputSurfaceRenderer
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatNe0GatePanelFactory
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatOnboardingPanelManager
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatStreamingUiManager
import com.github.sollerex.cod3.toolWindow.chat.ui.ContextBudgetIndicator
import com.github.sollerex.cod3.toolWindow.chat.util.addCaretContextAttachmentIfAny
import com.github.sollerex.cod3.toolWindow.chat.util.addChatBubble
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.appendUserBubble
import com.github.sollerex.cod3.toolWindow.chat.util.canScrollDown
import com.github.sollerex.cod3.toolWindow.chat.util.forceScrollToBottom
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.github.sollerex.cod3.toolWindow.chat.util.isScrollNearBottom
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.chat.ChatBubble
import com.github.sollerex.cod3.ui.components.combo.AcpSessionControlComboBox
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.github.sollerex.cod3.ui.components.editor.ResizableEditorField
import com.github.sollerex.cod3.ui.components.layout.ScrollableSpacedPanel
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.github.sollerex.cod3.util.Branding
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.google.gson.Gson
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseWheelEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Passed to ChatChangeSummaryPanelManager as its changeSummaryPrefix; nothing else in the
 * controller reads it.
 */
private const val CHANGE_SUMMARY_PREFIX = "CHANGE_SUMMARY::"

/**
 * One chat tab instance within the tool window.
 *
 * Central UI wiring for the Chat tool window.
 *
 * Drives agent install, uninstall and onboarding configuration, and streams assistant replies into
 * the chat UI.
 *
 * Controls one chat tab. chatIndex tags log lines and metrics. onMetaChanged always receives mode,
 * execution target, normalized agent key and model id, in that order.
 */
class ChatController(
    private val project: Project,
    private val chatIndex: Int,
    private val messages: MutableMap<Int, MutableList<ChatMessage>>,
    private val agentWorkflows: MutableMap<Int, MutableList<AgentWorkflowHistory>>,
    private val logger: Logger,
    private val initialAgentMode: String?,
    private val initialExecutionTarget: String?,
    private val initialSelectedChatAgent: String?,
    private val initialModelId: String?,
    private val onMetaChanged: (agentMode: String, executionTarget: String, selectedChatAgent: String, selectedChatModel: String) -> Unit,
    private val onHistoryChanged: () -> Unit,
    private val onTitleGenerated: (String) -> Unit,
) {
    /**
     * Each initial value falls back from the constructor argument to the saved preference in
     * PluginSettingsState, then to a fixed default. A mode name matching no AgentMode entry, say
     * "FOO", tries preferredAgentMode and ends at AGENT_CONFIRM if that also fails. A blank or
     * null model id uses koogModelId. titleGenerated starts true whenever messages already holds
     * entries for chatIndex.
     */
    private val sessionState = ChatControllerState(
        hasPersistedMessages = !messages[chatIndex].isNullOrEmpty(),
        initialAgentMode = initialAgentMode?.let { mode -> AgentMode.entries.firstOrNull { it.name == mode } }
            ?: AgentMode.entries.firstOrNull { it.name == PluginSettingsState.getInstance().preferredAgentMode }
            ?: AgentMode.AGENT_CONFIRM,
        initialExecutionTarget = initialExecutionTarget?.let { target -> ExecutionTarget.entries.firstOrNull { it.name == target } }
            ?: ExecutionTarget.entries.firstOrNull { it.name == PluginSettingsState.getInstance().preferredExecutionTarget }
            ?: ExecutionTarget.LOCAL,
        initialModelId = initialModelId?.takeIf { it.isNotBlank() } ?: PluginSettingsState.getInstance().koogModelId,
        initialSelectedChatAgentKey = AcpRegistrySupport.normalizeSelectedAgentKey(
            PluginSettingsState.getInstance(),
            initialSelectedChatAgent ?: PluginSettingsState.getInstance().preferredChatAgent,
        ),
    )

    /**
     * This and the following properties only forward to sessionState. The lambdas handed to the
     * helpers below and the code here therefore share one copy of every value.
     */
    private var titleGenerated: Boolean
        get() = sessionState.titleGenerated
        set(value) {
            sessionState.titleGenerated = value
        }
    private var lastAssistantHadPlan: Boolean
        get() = sessionState.lastAssistantHadPlan
        set(value) {
            sessionState.lastAssistantHadPlan = value
        }

    /**
     * agentMode and executionTarget are mirrored into PluginSettingsState by the apply methods and
     * the init block, not by these setters.
     */
    private var agentMode: AgentMode
        get() = sessionState.agentMode
        set(value) {
            sessionState.agentMode = value
        }
    private var executionTarget: ExecutionTarget
        get() = sessionState.executionTarget
        set(value) {
            sessionState.executionTarget = value
        }
    private var autoContextEnabled: Boolean
        get() = sessionState.autoContextEnabled
        set(value) {
            sessionState.autoContextEnabled = value
        }
    /**
     * Holds the key as last stored; read it through normalizedSelectedChatAgentKey, which
     * normalizes it again against the current settings.
     */
    private var selectedChatAgentKey: String
        get() = sessionState.selectedChatAgentKey
        set(value) {
            sessionState.selectedChatAgentKey = value
        }
    private var selectedModelId: String
        get() = sessionState.selectedModelId
        set(value) {
            sessionState.selectedModelId = value
        }
    /**
     * Set only by the dispatcher's ensureWorktreeRoot lambda. ACP calls pass it on as a string,
     * and null means no override.
     */
    private var worktreeRootOverride: Path?
        get() = sessionState.worktreeRootOverride
        set(value) {
            sessionState.worktreeRootOverride = value
        }
    /**
     * Reset to 0 by prepareStreamingSession and onStreamingJobFinished; in between, contentManager
     * and contextStatusBar overwrite it through the setters passed to them.
     */
    private var streamingAssistantTokens: Int
        get() = sessionState.streamingAssistantTokens
        set(value) {
            sessionState.streamingAssistantTokens = value
        }
    /**
     * queueManager receives this exact deque instance, so the queue's contents live in
     * sessionState.
     */
    private val pendingMessages: ArrayDeque<QueuedMessage>
        get() = sessionState.pendingMessages
    /**
     * The three pending overrides are one-shot: sendMessageViaKoogSkill and
     * sendMessageViaKoogSubagent set them, and sendMessageViaKoogAgent reads and nulls all three
     * before starting its run.
     */
    private var pendingSkillOverrides: SkillOverrides?
        get() = sessionState.pendingSkillOverrides
        set(value) {
            sessionState.pendingSkillOverrides = value
        }
    private var pendingModelOverride: String?
        get() = sessionState.pendingModelOverride
        set(value) {
            sessionState.pendingModelOverride = value
        }
    private var pendingExecutionModeOverride: AgentExecutionMode?
        get() = sessionState.pendingExecutionModeOverride
        set(value) {
            sessionState.pendingExecutionModeOverride = value
        }

    /**
     * Both are looked up on every access, so a change to verboseAgentLogging applies to the next
     * logDebug call without rebuilding the controller.
     */
    private val verboseLogging: Boolean get() = PluginSettingsState.getInstance().verboseAgentLogging
    private val metrics: MetricService get() = MetricService.getInstance()

    /**
     * Owned here but written by contentManager through its setter lambdas. ToolRenderer and
     * toolApprovalHandler also read agentFlowPanel through lambdas, so they follow the current
     * panel.
     */
    private var agentFlowPanel: AgentFlowPanel? = null
    private var activeWorkflowHistory: AgentWorkflowHistory? = null
    /**
     * Assigned in buildChatContent. Lazy helpers such as changeSummaryPanelManager and
     * streamingUiManager read these when first created, so creating them before buildChatContent
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var scroll: JScrollPane
    private lateinit var scrollOverlayPanel: JPanel
    private lateinit var scrollDownButton: JButton
    private lateinit var budgetIndicator: ContextBudgetIndicator
    /**
     * Created in buildChatContent and handed to contentManager when that manager is first built.
     */
    private lateinit var toolRenderer: ToolRenderer
    /**
     * A null or finished job means the chat is idle. Every isBusy check below treats only an
     * active job as running.
     */
    private var activeJob: Job? = null

    private val autoContextProvider = AutoContextProvider(project)

    /**
     * Project services are resolved once, when the controller is constructed, and kept for its
     * lifetime.
     */
    private val contextBudgetService: ChatContextBudgetService = project.service()
    private val ne0DeviceAuthService: Ne0DeviceAuthService = project.service()
    private val changeTracker: AgentChangeTracker = project.service()
    private val pendingEditsService: PendingEditsService = project.service()
    private val gson = Gson()
    /**
     * The theme key Cod3.Chat.InputBackground is used when defined; otherwise JBColor takes its
     * first value in light themes and its second in dark ones.
     */
    private val inputBackground: Color = JBColor.namedColor("Cod3.Chat.InputBackground", JBColor(0x1E1E1E, 0x1A1A1A))
    /**
     * Owns the input editor and its attachments. Lambdas that may run before the panel exists
     * check isInitialized before touching it.
     */
    private lateinit var referencePopupProvider: ReferencePopupProvider
    /**
     * Both dropdowns are kept so that updateRouteScopedControls can enable them and
     * renderRouteInputControls can put them back into routeControlsPanel.
     */
    private var modelSelector: ModelComboBox? = null
    private var reasoningSelector: JComponent? = null
    /**
     * Holder whose children renderRouteInputControls rebuilds whenever the route or the ACP
     * snapshot changes.
     */
    private var routeControlsPanel: JPanel? = null
    /**
     * Last session controls reported for the selected ACP agent. It is null on the bundled route,
     * before the first load finishes, and after uninstalling or reconfiguring an agent below.
     */
    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    /**
     * Control loads and control applies share one job slot, so starting either one cancels
     * whichever is still running.
     */
    private var acpControlsJob: Job? = null
    /**
     * Incremented by each refreshAcpRouteControls call; a load callback whose captured id no
     * longer matches is discarded.
     */
    private var acpControlsRequestId: Long = 0L
    /**
     * The on-screen auth bubble and the assistant text recorded for it. Both are kept so
     * clearAcpAuthRequiredMessage can remove the bubble and the history entry once authentication
     * succeeds.
     */
    private var acpAuthMessageBubble: JPanel? = null
    private var acpAuthPersistedMessage: String? = null

    /**
     * Queued messages are resent through sendMessageInternal with their own attachments and
     * auto-context flag, and with clearInput false.
     */
    private val queueManager: ChatQueueManager by lazy {
        ChatQueueManager(
            project = project,
            pendingMessages = pendingMessages,
            sendQueuedMessage = { queued ->
                sendMessageInternal(queued.text, queued.attachments, queued.includeAutoContext, clearInput = false)
            },
            isBusy = { activeJob?.isActive == true },
            clearInputEditor = { clearInputEditor() },
            logDebug = ::logDebug,
        )
    }

    /**
     * Receives messageContainer and scroll by value, so it must be created only after
     * buildChatContent assigns them. Its history changes are reported through onHistoryChanged.
     */
    private val changeSummaryPanelManager: ChatChangeSummaryPanelManager by lazy {
        ChatChangeSummaryPanelManager(
            project = project,
            chatIndex = chatIndex,
            changeTracker = changeTracker,
            pendingEditsService = pendingEditsService,
            gson = gson,
            changeSummaryPrefix = CHANGE_SUMMARY_PREFIX,
            currentConversation = { currentConversation() },
            onHistoryChanged = onHistoryChanged,
            messageContainer = messageContainer,
            scroll = scroll,
            refreshMessagePanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
        )
    }

    /**
     * The onboarding panel's install, uninstall and configure actions call back into the methods
     * further down; hasConversationItems reads the live conversation list.
     */
    private val onboardingPanelManager: ChatOnboardingPanelManager by lazy {
        ChatOnboardingPanelManager(
            project = project,
            messageContainer = messageContainer,
            scroll = scroll,
            referencePopupProvider = referencePopupProvider,
            hasConversationItems = { currentConversation().isNotEmpty() },
            refreshPanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
            isNe0Installed = { OpenCodeOnboardingSupport.isNe0Installed(PluginSettingsState.getInstance()) },
            isOpenCodeInstalled = { OpenCodeOnboardingSupport.isOpenCodeInstalled(PluginSettingsState.getInstance()) },
            onInstallNe0 = ::installNe0AgentFromOnboarding,
            onUninstallNe0 = ::uninstallNe0AgentFromOnboarding,
            onInstallOpenCode = ::installOpenCodeAgentFromOnboarding,
            onUninstallOpenCode = ::uninstallOpenCodeAgentFromOnboarding,
            onConfigureOpenCode = ::configureOpenCodeFromOnboarding,
            onOpenModelsSettings = { ShowSettingsUtilImpl.showSettingsDialog(project, "cod3.settings.models", "") },
        )
    }

    /**
     * The setters write back into this controller. Streaming token count, plan flag, flow panel
     * and workflow history therefore stay as single shared values.
     */
    private val contentManager: ChatContentManager by lazy {
        // reportStreamingFailure logs with the tag and then shows a bubble through
        // showStreamFailureBubble, which stays silent for ACP authentication errors.
        ChatContentManager(
            project = project,
            chatIndex = chatIndex,
            messages = messages,
            agentWorkflows = agentWorkflows,
            metrics = metrics,
            messageContainer = messageContainer,
            scroll = scroll,
            toolRenderer = toolRenderer,
            changeSummaryPanelManager = changeSummaryPanelManager,
            onHistoryChanged = onHistoryChanged,
            logDebug = ::logDebug,
            reportStreamingFailure = { tag, throwable ->
                logger.warn("[$tag] streaming failed", throwable)
                showStreamFailureBubble(tag, throwable)
            },
            stopThinkingIndicator = { streamingUiManager.stopThinkingIndicator() },
            currentInputText = { referencePopupProvider.editorTextField.text },
            updateBudgetIndicator = { pendingText, assistantPreviewText ->
                contextStatusBar.updateBudgetIndicator(pendingText, assistantPreviewText)
            },
            setStreamingAssistantTokens = { streamingAssistantTokens = it },
            setLastAssistantHadPlan = { value -> lastAssistantHadPlan = value },
            refreshMessagePanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
            getAgentFlowPanelState = { agentFlowPanel },
            setAgentFlowPanelState = { agentFlowPanel = it },
            getActiveWorkflowHistoryState = { activeWorkflowHistory },
            setActiveWorkflowHistoryState = { activeWorkflowHistory = it },
        )
    }

    /**
     * Route state reaches the dispatcher only through lambdas. Each send therefore reads the
     * current mode, target, normalized agent key and model, not values fixed when the dispatcher
     * is created.
     */
    private val messageDispatcher: ChatMessageDispatcher by lazy {
        ChatMessageDispatcher(
            project = project,
            chatIndex = chatIndex,
            autoContextProvider = autoContextProvider,
            queueManager = queueManager,
            messageContainer = messageContainer,
            scroll = scroll,
            hasInputAttachments = { referencePopupProvider.hasAttachments() },
            detachInputAttachments = {
                referencePopupProvider.detachAttachments().map {
                    // Detached provider attachments are copied field by field into ChatAttachment,
                    // the type the senders accept.
                    ChatAttachment(it.title, it.content, it.icon, it.navigationPath, it.startOffset, it.endOffset)
                }
            },
            peekInputAttachments = { referencePopupProvider.peekAttachments() },
            referenceInputText = { referencePopupProvider.editorTextField.text },
            currentAgentMode = { agentMode },
            currentExecutionTarget = { executionTarget },
            currentSelectedAgentKey = { normalizedSelectedChatAgentKey() },
            currentModelId = { selectedModelId },
            autoContextEnabled = { autoContextEnabled },
            hasPreviousPlan = { lastAssistantHadPlan || changeSummaryPanelManager.hasInlinePlan() },
            titleGenerated = { titleGenerated },
            setTitleGenerated = { titleGenerated = it },
            applyAgentMode = ::applyAgentMode,
            removeOnboardingIfPresent = { onboardingPanelManager.removeIfPresent() },
            clearInputEditor = { clearInputEditor() },
            isBusy = { activeJob?.isActive == true },
            onSlashCommandResult = ChatSlashCommandAdapter(slashCommandHandler),
            addCaretContextAttachmentIfAny = { attachments -> addCaretContextAttachmentIfAny(project, attachments, ::logDebug) },
            budgetInfo = BudgetInfoProvider(contextStatusBar),
            updateBudgetIndicator = { pendingText -> contextStatusBar.updateBudgetIndicator(pendingText) },
            // Reuses this chat's worktree, then one already on disk, and otherwise creates a new one.
            ensureWorktreeRoot = {
                val existing = worktreeRootOverride
                if (existing != null && Files.isDirectory(existing)) {
                    existing
                } else {
                    // A project without a base path gets no worktree root, and null is returned.
                    val base = project.basePath
                    if (base == null) {
                        null
                    } else {
                        val root = Paths.get(base)
                        val name = "chat-$chatIndex"
                        // For chatIndex 3 this is <base>/.cod3/worktrees/chat-3, so each chat tab
                        // maps to its own directory name.
                        val expectedPath = root.resolve(".cod3/worktrees").resolve(name)
                        if (Files.isDirectory(expectedPath)) {
                            worktreeRootOverride = expectedPath
                            expectedPath
                        } else {
                            // When createWorktree returns null, the override is stored as null and
                            // the next call repeats the lookup and the creation.
                            val created = project.service<GitWorktreeService>().createWorktree(name)
                            val createdPath = created?.path
                            worktreeRootOverride = createdPath
                            createdPath
                        }
                    }
                }
            },
            sendMessageViaAcp = ::sendMessageViaAcp,
            sendMessageViaKoogChat = ::sendMessageViaKoogChat,
            sendMessageViaKoogAgent = ::sendMessageViaKoogAgent,
            logDebug = ::logDebug,
            metrics = metrics,
            onTitleGenerated = onTitleGenerated,
        )
    }

    /**
     * First used in buildChatContent after budgetIndicator is assigned. Creating it earlier, for
     * example through applyAgentMode before the panel exists, would read that lateinit before it
     * is set.
     */
    private val controlsToolbar: ChatControlsToolbar by lazy {
        ChatControlsToolbar(
            budgetIndicator = budgetIndicator,
            executionTargetMenuEnabled = { FeatureFlags.chatExecutionTargetMenuEnabled() },
            // On an ACP route the selector offers the agent's approval presets, which are kept out
            // of the route controls, so it is shown whenever there are any.
            showAgentModeSelector = { isBundledRouteSelected() || currentAcpApprovalPresetOptions().isNotEmpty() },
            executionTargetProvider = { executionTarget },
            selectedChatAgentProvider = { currentSelectedChatAgentOption() },
            chatAgentOptionsProvider = { currentChatAgentOptions() },
            agentModeProvider = { agentMode },
            reasoningIterationsProvider = { PluginSettingsState.getInstance().maxToolIterations },
            onExecutionTargetSelected = ::applyExecutionTarget,
            onChatAgentSelected = ::applySelectedChatAgent,
            onAgentModeSelected = ::applyAgentMode,
            agentModeOverrideOptionsProvider = { currentAcpApprovalPresetOptions() },
            agentModeOverrideSelectionProvider = { currentAcpApprovalPresetSelection() },
            onAgentModeOverrideSelected = ::applyAcpApprovalPresetSelection,
            onReasoningIterationsSelected = { maxIterations ->
                PluginSettingsState.getInstance().maxToolIterations = maxIterations
            },
            onInstallAcpAgent = { installAcpAgentFromRegistry() },
            onOpenAcpSettings = {
                ShowSettingsUtilImpl.showSettingsDialog(project, "cod3.settings.agents", "")
            },
        )
    }

    /**
     * Toggling auto context changes only this chat's state and records a metric; it does not write
     * PluginSettingsState.
     */
    private val inputBarBuilder: ChatInputBarBuilder by lazy {
        ChatInputBarBuilder(
            isAutoContextEnabled = { autoContextEnabled },
            onAutoContextToggled = { enabled ->
                autoContextEnabled = enabled
                metrics.collect(
                    Metric.MetricID.CHAT_AUTO_CONTEXT_TOGGLED,
                    mapOf(
                        Metric.MetricParams.VALUE.key to enabled.toString(),
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                    ),
                )
            },
            onBudgetTextChanged = { pendingText -> updateBudgetIndicator(pendingText) },
        )
    }

    /**
     * Usable before the panel exists: attachments come back empty until referencePopupProvider is
     * set, and getBudgetIndicator yields null until budgetIndicator is assigned.
     */
    private val contextStatusBar: ChatContextStatusBar by lazy {
        ChatContextStatusBar(
            chatIndex = chatIndex,
            logger = logger,
            verboseLogging = { verboseLogging },
            selectedModelId = { selectedModelId },
            executionTarget = { executionTarget },
            selectedChatAgentLabel = { currentSelectedChatAgentOption().displayName },
            selectedChatAgentKey = { normalizedSelectedChatAgentKey() },
            agentMode = { agentMode },
            conversationMessages = { currentConversation() },
            workflowHistory = { currentWorkflows() },
            currentAttachments = {
                if (::referencePopupProvider.isInitialized) {
                    referencePopupProvider.currentAttachments().map {
                        ChatAttachment(it.title, it.content, it.icon, it.navigationPath, it.startOffset, it.endOffset)
                    }
                } else {
                    emptyList()
                }
            },
            getStreamingAssistantTokens = { streamingAssistantTokens },
            setStreamingAssistantTokens = { streamingAssistantTokens = it },
            getBudgetIndicator = { if (::budgetIndicator.isInitialized) budgetIndicator else null },
            createChangeBar = { panel -> changeSummaryPanelManager.createChangeBar(panel) },
            acpSessionUsage = {
                project.service<AcpClientService>().currentSessionUsageSnapshot()
            },
            budgetService = contextBudgetService,
        )
    }

    /**
     * Editor focus and the change summary's file-list state are read on demand through lambdas
     * rather than captured.
     */
    private val inputSurfaceRenderer: ChatInputSurfaceRenderer by lazy {
        ChatInputSurfaceRenderer(
            inputBackground = inputBackground,
            isEditorFocused = { referencePopupProvider.editorTextField.isFocusOwner },
            prependChangeActionControl = { component -> changeSummaryPanelManager.prependActionControl(component) },
            toggleFilesExpanded = { changeSummaryPanelManager.toggleFilesListExpanded() },
            isFilesExpanded = { changeSummaryPanelManager.isFilesListCurrentlyExpanded() },
        )
    }

    /**
     * Owns the send and stop buttons, the thinking indicator and the input enabling that
     * prepareStreamingSession and onStreamingJobFinished switch between.
     */
    private val streamingUiManager: ChatStreamingUiManager by lazy {
        ChatStreamingUiManager(
            messageContainer = messageContainer,
            scroll = scroll,
        )
    }

    /**
     * Decides whether a pending koog agent tool runs; it reads the current agentFlowPanel through
     * a lambda.
     */
    private val toolApprovalHandler: ChatToolApprovalHandler by lazy {
        ChatToolApprovalHandler(
            project = project,
            logger = logger,
            messageContainer = messageContainer,
            scroll = scroll,
            currentAgentFlowPanel = { agentFlowPanel },
            logDebug = ::logDebug,
        )
    }

    /**
     * Supplies the optional gate panel that createPanel shows before the chat content.
     */
    private val ne0GatePanelFactory: ChatNe0GatePanelFactory by lazy {
        ChatNe0GatePanelFactory(ne0DeviceAuthService)
    }

    /**
     * Handles slash command results. Its agent sender wraps sendMessageViaKoogAgent with no
     * workspace root override, while skill and subagent commands go to their own senders.
     */
    private val slashCommandHandler: ChatSlashCommandHandler by lazy {
        ChatSlashCommandHandler(
            project = project,
            chatIndex = chatIndex,
            messageContainer = messageContainer,
            scroll = scroll,
            currentConversation = { currentConversation() },
            currentWorkflows = { currentWorkflows() },
            selectedModelId = { selectedModelId },
            currentAgentModeName = { agentMode.name },
            addReferenceAttachment = { title, content, path -> referencePopupProvider.addAttachment(title, content, path) },
            clearReferenceAttachments = { referencePopupProvider.clearAttachments() },
            currentReferenceAttachments = { referencePopupProvider.peekAttachments() },
            showOnboardingIfNeeded = { onboardingPanelManager.showIfNeeded() },
            sendMessageViaKoogAgent = { text, attachments -> sendMessageViaKoogAgent(text, attachments) },
            sendMessageViaKoogSkill = ::sendMessageViaKoogSkill,
            sendMessageViaKoogSubagent = ::sendMessageViaKoogSubagent,
        )
    }

    /**
     * Runs after sessionState is built. The agent key is normalized, and this chat's starting
     * mode, target, agent and model are written back as the global preferences that the fallbacks
     * above read.
     */
    init {
        selectedChatAgentKey = AcpRegistrySupport.normalizeSelectedAgentKey(
            PluginSettingsState.getInstance(),
            normalizedSelectedChatAgentKey(),
        )
        // WORKTREE with CHAT mode is not kept at startup: the mode becomes AGENT_CONFIRM, the same
        // rule that applyExecutionTarget applies.
        if (executionTarget == ExecutionTarget.WORKTREE && agentMode == AgentMode.CHAT) {
            agentMode = AgentMode.AGENT_CONFIRM
        }
        PluginSettingsState.getInstance().koogModelId = selectedModelId
        PluginSettingsState.getInstance().preferredChatAgent = normalizedSelectedChatAgentKey()
        PluginSettingsState.getInstance().preferredAgentMode = agentMode.name
        PluginSettingsState.getInstance().preferredExecutionTarget = executionTarget.name
    }

    /**
     * Silent unless verboseAgentLogging is on; lines go out at info level with a chat-<index>
     * prefix.
     */
    private fun logDebug(message: String) {
        if (!verboseLogging) return
        logger.info("[chat-$chatIndex] $message")
    }

    /**
     * Null gives an empty string, and longer text is cut to limit characters plus a count. With
     * the default limit, 600 characters become the first 500 followed by "…(100 more)".
     */
    private fun truncate(text: String?, limit: Int = 500): String {
        if (text == null) return ""
        if (text.length <= limit) return text
        return text.substring(0, limit) + "…(${text.length - limit} more)"
    }

    /**
     * Updates state and preference, notifies onMetaChanged and the context badges, records a
     * metric, then refreshes the toolbar label.
     */
    private fun applyAgentMode(mode: AgentMode) {
        agentMode = mode
        PluginSettingsState.getInstance().preferredAgentMode = mode.name
        onMetaChanged(agentMode.name, executionTarget.name, normalizedSelectedChatAgentKey(), selectedModelId)
        contextStatusBar.updateContextBadges()
        logDebug("mode set to ${mode.name}")
        metrics.collect(
                Metric.MetricID.CHAT_AGENT_MODE_CHANGED,
                mapOf(
                        Metric.MetricParams.MODE.key to mode.name,
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                ),
        )
        // adjustForCurrentWidth runs after each label change, since a new label may change how
        // much room the toolbar needs.
        controlsToolbar.setAgentButtonText(mode.displayName)
        controlsToolbar.adjustForCurrentWidth()
    }

    /**
     * Changing the target records no metric. When WORKTREE meets CHAT mode, the mode is raised to
     * AGENT_CONFIRM before onMetaChanged, so the callback receives the corrected pair.
     */
    private fun applyExecutionTarget(target: ExecutionTarget) {
        executionTarget = target
        PluginSettingsState.getInstance().preferredExecutionTarget = target.name
        if (executionTarget == ExecutionTarget.WORKTREE && agentMode == AgentMode.CHAT) {
            agentMode = AgentMode.AGENT_CONFIRM
            PluginSettingsState.getInstance().preferredAgentMode = agentMode.name
            controlsToolbar.setAgentButtonText(agentMode.displayName)
        }
        onMetaChanged(agentMode.name, executionTarget.name, normalizedSelectedChatAgentKey(), selectedModelId)
        contextStatusBar.updateContextBadges()
        controlsToolbar.setExecutionButtonText(target.displayName)
        logDebug("execution target set to ${target.name}")
        controlsToolbar.adjustForCurrentWidth()
    }

    /**
     * Accepts null or stale keys, which normalizeSelectedAgentKey resolves. Route-scoped controls
     * are rebuilt before onMetaChanged, and for an ACP agent this starts an asynchronous controls
     * load.
     */
    private fun applySelectedChatAgent(key: String?) {
        val settings = PluginSettingsState.getInstance()
        selectedChatAgentKey = AcpRegistrySupport.normalizeSelectedAgentKey(settings, key)
        settings.preferredChatAgent = selectedChatAgentKey
        val selectedOption = currentSelectedChatAgentOption()
        controlsToolbar.setSelectedChatAgentButton(selectedOption)
        updateRouteScopedControls()
        onMetaChanged(agentMode.name, executionTarget.name, normalizedSelectedChatAgentKey(), selectedModelId)
        contextStatusBar.updateContextBadges()
        logDebug("chat agent set to ${selectedOption.key}")
        controlsToolbar.adjustForCurrentWidth()
    }

    /**
     * Public entry used by the model dropdown through ChatModelSelector and by setInlineModel. A
     * missing provider in the catalog entry is recorded in the metric as an empty string.
     */
    fun setModel(modelId: String) {
        selectedModelId = modelId
        PluginSettingsState.getInstance().koogModelId = modelId
        onMetaChanged(agentMode.name, executionTarget.name, normalizedSelectedChatAgentKey(), selectedModelId)
        contextStatusBar.updateContextBadges()
        // resolveEntry supplies both the button label and the provider for the chosen id.
        val entry = KoogModelCatalog.resolveEntry(modelId)
        controlsToolbar.setModelButtonText(entry.label)
        metrics.collect(
                Metric.MetricID.CHAT_MODEL_CHANGED,
                mapOf(
                        Metric.MetricParams.MODEL.key to modelId,
                        Metric.MetricParams.PROVIDER.key to (entry.provider?.name ?: ""),
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                ),
        )
        logDebug("model set to $modelId")
        controlsToolbar.adjustForCurrentWidth()
    }

    /**
     * This and currentSelectedChatAgentOption read the agent list from the current settings on
     * each call, so installed or removed agents show up without extra wiring.
     */
    private fun currentChatAgentOptions(): List<ChatAgentOption> {
        return AcpRegistrySupport.selectorOptions(PluginSettingsState.getInstance())
    }

    private fun currentSelectedChatAgentOption(): ChatAgentOption {
        return AcpRegistrySupport.selectedOption(PluginSettingsState.getInstance(), normalizedSelectedChatAgentKey())
    }

    /**
     * "__default__" is the sentinel key for the bundled route; every other normalized key is
     * treated as an ACP agent.
     */
    private fun isBundledRouteSelected(): Boolean {
        return normalizedSelectedChatAgentKey() == "__default__"
    }

    /**
     * Model and reasoning selectors are enabled only on the bundled route. Switching to it cancels
     * any controls job and drops the ACP snapshot. Switching to an ACP agent first renders from
     * whatever snapshot is held, then reloads it.
     */
    private fun updateRouteScopedControls() {
        val bundledRouteSelected = isBundledRouteSelected()
        modelSelector?.isEnabled = bundledRouteSelected
        modelSelector?.comboButton?.isEnabled = bundledRouteSelected
        reasoningSelector?.isEnabled = bundledRouteSelected

        if (bundledRouteSelected) {
            acpControlsJob?.cancel()
            acpControlsSnapshot = null
            renderRouteInputControls()
            controlsToolbar.refreshAgentModeVisibility()
            controlsToolbar.refreshAgentModeButton()
            controlsToolbar.adjustForCurrentWidth()
            return
        }

        renderRouteInputControls()
        controlsToolbar.refreshAgentModeVisibility()
        controlsToolbar.refreshAgentModeButton()
        controlsToolbar.adjustForCurrentWidth()
        refreshAcpRouteControls()
    }

    /**
     * Each call takes a fresh request id, so with calls 4 and 5 in flight, the callback of 4 is
     * dropped on arrival. A load error is only logged and leaves the old snapshot in place; a
     * result is stored and rendered on the Swing thread.
     */
    private fun refreshAcpRouteControls() {
        val agentKey = normalizedSelectedChatAgentKey()
        if (agentKey == "__default__") return
        acpControlsRequestId += 1
        val requestId = acpControlsRequestId
        acpControlsJob?.cancel()
        acpControlsJob = project.service<AcpClientService>().loadSessionControls(
                agentKey,
                worktreeRootOverride?.toString(),
        ) { snapshot, error ->
            SwingUtilities.invokeLater {
                // A newer request supersedes this result.
                if (requestId != acpControlsRequestId) return@invokeLater
                if (error != null) {
                    logDebug("ACP controls unavailable: ${error.message ?: error.javaClass.simpleName}")
                    return@invokeLater
                }
                // A null result leaves renderRouteInputControls with no ACP controls to add and
                // makes the preset option list empty.
                acpControlsSnapshot = snapshot
                renderRouteInputControls()
                controlsToolbar.refreshAgentModeVisibility()
                controlsToolbar.refreshAgentModeButton()
                controlsToolbar.adjustForCurrentWidth()
                // The budget indicator is refreshed only once the input editor exists.
                if (!::referencePopupProvider.isInitialized) return@invokeLater
                val pendingText = referencePopupProvider.editorTextField.text
                contextStatusBar.updateBudgetIndicator(pendingText)
            }
        }
    }

    /**
     * Does nothing before buildChatContent creates routeControlsPanel. ACP controls are added as
     * mode, then model, then config options, leaving out the approval preset control that the
     * agent mode selector offers instead.
     */
    private fun renderRouteInputControls() {
        val panel = routeControlsPanel ?: return
        panel.removeAll()
        if (isBundledRouteSelected()) {
            modelSelector?.let { panel.add(it) }
            reasoningSelector?.let { panel.add(it) }
        } else {
            // Only the first config option the heuristic accepts counts as the approval preset;
            // any later match stays in the panel.
            val approvalControlId = acpControlsSnapshot?.configOptions?.firstOrNull(::isAcpApprovalPresetControl)?.id
            val controls = buildList {
                acpControlsSnapshot?.mode?.let(::add)
                acpControlsSnapshot?.model?.let(::add)
                acpControlsSnapshot?.configOptions
                    ?.filterNot { approvalControlId != null && it.id == approvalControlId }
                    ?.forEach(::add)
            }
            controls.forEach { control ->
                panel.add(createAcpControlComponent(control))
            }
        }
        // removeAll alone neither re-lays out nor repaints the panel, so both calls follow it.
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Always null on the bundled route, which makes the preset options empty there.
     */
    private fun currentAcpApprovalPresetControl(): AcpSessionSelectControl? {
        if (isBundledRouteSelected()) return null
        return acpControlsSnapshot?.configOptions?.firstOrNull(::isAcpApprovalPresetControl)
    }

    /**
     * Pairs each option's value and name into an override entry. With no control the list is
     * empty, and showAgentModeSelector then hides the selector on ACP routes.
     */
    private fun currentAcpApprovalPresetOptions(): List<AgentModeOverrideOption> {
        return currentAcpApprovalPresetControl()
            ?.options
            ?.map { option ->
                AgentModeOverrideOption(
                    option.value,
                    option.name,
                )
            }
            .orEmpty()
    }

    private fun currentAcpApprovalPresetSelection(): String? {
        return currentAcpApprovalPresetControl()?.currentValue
    }

    /**
     * Ignored when no approval preset control exists; otherwise it is sent like any other ACP
     * control choice.
     */
    private fun applyAcpApprovalPresetSelection(selectedValue: String?) {
        val control = currentAcpApprovalPresetControl() ?: return
        applyAcpControlSelection(control, selectedValue)
    }

    // Heuristically recognizes the control that picks the agent's approval / sandbox preset.
    private fun isAcpApprovalPresetControl(control: AcpSessionSelectControl): Boolean {
        // Id, name and description are joined and lowercased with Locale.ROOT so matching does not
        // depend on the default locale. A control named "Approval Mode" matches on the first test,
        // and any mention of "sandbox" on the second.
        val metadata = buildString {
            append(control.id)
            append(' ')
            append(control.name)
            append(' ')
            append(control.description.orEmpty())
        }.lowercase(Locale.ROOT)
        if ("approval" in metadata && ("preset" in metadata || "mode" in metadata)) {
            return true
        }
        if ("sandbox" in metadata) {
            return true
        }
        // Falls back to the option texts: options "Read Only" and "Full Access" together match,
        // while a read-only option alone does not.
        val optionsHaystack = control.options.joinToString(" ") { optionSearchText(it) }.lowercase(Locale.ROOT)
        return ("read only" in optionsHaystack || "read-only" in optionsHaystack || "readonly" in optionsHaystack) &&
            ("full access" in optionsHaystack || "full-access" in optionsHaystack || "danger-full-access" in optionsHaystack)
    }

    /**
     * Each pick in the combo goes through onAcpOptionSelected to applyAcpControlSelection with the
     * option's value.
     */
    private fun createAcpControlComponent(control: AcpSessionSelectControl): JComponent {
        return AcpSessionControlComboBox(control) { option ->
            control.onAcpOptionSelected(option)
        }
    }

    private fun applyAcpControlSelection(control: AcpSessionSelectControl, selectedValue: String?) {
        // The default agent key means no explicit agent is selected, so there is nothing to apply.
        val selectedAgentOverride = normalizedSelectedChatAgentKey().takeIf { it != "__default__" } ?: return
        // The result, success or error, is handled by onAcpControlApplied; unlike loads, applies
        // carry no request id.
        acpControlsJob?.cancel()
        acpControlsJob = project.service<AcpClientService>().applySessionControlSelection(
            control.kind,
            control.id,
            selectedValue,
            selectedAgentOverride,
            worktreeRootOverride?.toString(),
        ) { snapshot, error -> onAcpControlApplied(snapshot, error) }
    }

    /**
     * Normalizes on every call. When the stored key differs from the result, it writes the result
     * to state and to preferredChatAgent, so later reads return it unchanged.
     */
    private fun normalizedSelectedChatAgentKey(): String {
        return AcpRegistrySupport.normalizeSelectedAgentKey(
            PluginSettingsState.getInstance(),
            selectedChatAgentKey,
        ).also { normalized ->
            if (normalized != selectedChatAgentKey) {
                selectedChatAgentKey = normalized
                PluginSettingsState.getInstance().preferredChatAgent = normalized
            }
        }
    }

    /**
     * getOrPut stores a new empty list on first use, so callers always get the list held in
     * messages and their changes land there.
     */
    private fun currentConversation(): MutableList<ChatMessage> =
        messages.getOrPut(chatIndex) { mutableListOf() }

    private fun currentWorkflows(): MutableList<AgentWorkflowHistory> =
        agentWorkflows.getOrPut(chatIndex) { mutableListOf() }

    /**
     * Both record methods delegate to contentManager.
     */
    private fun recordUserTurn(content: String, attachments: List<ChatAttachment>) {
        contentManager.recordUserTurn(content, attachments)
    }

    private fun recordAssistantTurn(content: String) {
        contentManager.recordAssistantTurn(content)
    }

    /**
     * With a gate, the container shows only the gate, with a 16-pixel border, until the gate's
     * callback swaps in the chat content. The content then gets the same 8, 8, 0, 8 border used
     * when there is no gate.
     */
    fun createPanel(): JComponent {
        val settings = PluginSettingsState.getInstance()
        val container = JPanel(BorderLayout())
        // The swap is wrapped in invokeLater, so it runs on the Swing event thread whichever
        // thread invokes the callback. buildChatContent is not called until then.
        val gate = ne0GatePanelFactory.buildGatePanelIfNeeded(settings) {
            SwingUtilities.invokeLater {
                container.removeAll()
                container.border = JBUI.Borders.empty(8, 8, 0, 8)
                container.add(buildChatContent(), BorderLayout.CENTER)
                container.revalidate()
                container.repaint()
            }
        }
        // A null gate builds the chat content immediately.
        if (gate != null) {
            container.border = JBUI.Borders.empty(16)
            container.add(gate, BorderLayout.CENTER)
            return container
        }
        container.border = JBUI.Borders.empty(8, 8, 0, 8)
        container.add(buildChatContent(), BorderLayout.CENTER)
        return container
    }

    /**
     * Assignment order matters: messageContainer and scroll come first because lazy helpers
     * capture them. referencePopupProvider and budgetIndicator precede controlsToolbar, and
     * routeControlsPanel and both selectors precede updateRouteScopedControls.
     */
    private fun buildChatContent(): JComponent {
        messageContainer = ChatMessageContainer(VerticalLayout(JBUI.scale(8))).apply {
            border = JBUI.Borders.empty(4)
        }
        // Horizontal scrolling is never offered, so message content has to wrap to the viewport
        // width.
        scroll = JBScrollPane(messageContainer).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            // SIMPLE_SCROLL_MODE repaints the whole visible area on each scroll instead of copying
            // pixels; the viewport lies beneath the overlaid scroll-down button.
            viewport.scrollMode = JViewport.SIMPLE_SCROLL_MODE
            isOpaque = true
            viewport.isOpaque = true
        }
        // The button and the overlay must exist before the visibility listeners are installed;
        // updateScrollDownButtonVisibility also checks that they are initialized.
        scrollDownButton = createScrollDownButton()
        scrollOverlayPanel = createScrollOverlayPanel()
        installScrollDownButtonVisibility()
        // ToolRenderer reads agentFlowPanel through a lambda, so it follows the panels that
        // contentManager creates later.
        toolRenderer = ToolRenderer(project, messageContainer, scroll) { agentFlowPanel }

        // Submitting from the editor passes the raw text, while the send button below trims it
        // first.
        val editorHost: ResizableEditorField = ResizableEditorField(
            project,
            minHeight = JBUI.scale(36),
            minLines = 1,
            horizontalPadding = JBUI.scale(0),
            topPadding = JBUI.scale(6),
            bottomPadding = JBUI.scale(6),
            backgroundColor = inputBackground,
        ) { text ->
            sendMessage(text)
        }

        val contextSlot: JPanel = ScrollableSpacedPanel(gap = 4).apply {
            alignmentY = Component.CENTER_ALIGNMENT
        }
        // Stored in the field before controlsToolbar and contextStatusBar are first used below.
        val popupProvider = ReferencePopupProvider(editorHost, contextSlot)
        referencePopupProvider = popupProvider

        budgetIndicator = ContextBudgetIndicator()

        // Every document change recomputes the budget indicator from the editor's full text.
        editorHost.addDocumentListener(ChatContentDocumentListener(this, editorHost))

        val actionButtonPanel: JPanel = streamingUiManager.createActionButtons(
            onSend = {
                val text = popupProvider.editorTextField.text
                sendMessage(text.trim())
            },
            onInterrupt = {
                interruptGeneration()
            },
        )

        // The dropdown starts on selectedModelId and reports picks through ChatModelSelector to
        // setModel.
        val modelDropdown: ModelComboBox = ModelComboBox(
            initialModelId = selectedModelId,
            onModelSelected = ChatModelSelector(this),
        )

        // First use of controlsToolbar, which requires the budgetIndicator assigned above.
        val reasoningDropdown: JComponent = controlsToolbar.createReasoningDropdown()

        modelSelector = modelDropdown
        reasoningSelector = reasoningDropdown

        routeControlsPanel = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
            isOpaque = false
        }

        // Registered so that setModelButtonText can relabel this button when setModel runs.
        controlsToolbar.registerModelButton(modelDropdown.comboButton)

        controlsToolbar.setSelectedChatAgentButton(currentSelectedChatAgentOption())
        // Needs routeControlsPanel and both selectors set above; on an ACP route it also starts
        // the controls load.
        updateRouteScopedControls()

        val inputBar = inputBarBuilder.createInputBar(
            referencePopupProvider = popupProvider,
            actionButton = actionButtonPanel,
            routeControls = routeControlsPanel ?: JPanel(),
        )

        val controlsRow = controlsToolbar.createControlsRow()

        val contextBar = contextStatusBar.createContextBar()

        // queueManager is first created here, bound to the shared pendingMessages deque.
        val queuedPanel: JComponent = queueManager.createPanel()

        val inputWithChanges = inputSurfaceRenderer.createInputWithChangesPanel(
            inputBar = inputBar,
            contextBar = contextBar,
            queuePanel = queuedPanel
        )

        val inputContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(0)
            add(inputWithChanges, BorderLayout.CENTER)
        }

        // Render the existing conversation and show onboarding if needed.
        contentManager.renderExistingConversation()
        onboardingPanelManager.showIfNeeded()
        // An empty pending text gives the baseline budget for the restored conversation.
        contextStatusBar.updateBudgetIndicator("")

        // Show the change summary panel for persisted changes.
        changeSummaryPanelManager.ensurePersistedChangeSummaryVisible()

        val bottomPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(inputContainer, BorderLayout.CENTER)
            add(controlsToolbar.createBottomBar(controlsRow), BorderLayout.SOUTH)
        }

        // Children overlap, so Swing must not assume they can be painted independently.
        return ChatContentPanel(BorderLayout()).apply {
            isOpaque = false
            add(scrollOverlayPanel, BorderLayout.CENTER)
            add(bottomPanel, BorderLayout.SOUTH)
            // In Swing, index 0 is painted last, so the bottom panel draws over the scroll area
            // where the two overlap.
            setComponentZOrder(bottomPanel, 0)
            setComponentZOrder(scrollOverlayPanel, 1)
        }.also {
            // Deferred until after layout, when the scroll pane has real sizes for deciding
            // whether it can scroll down.
            SwingUtilities.invokeLater { updateScrollDownButtonVisibility() }
        }
    }

    /**
     * With a null layout, doLayout stretches scroll over the whole panel and pins the button
     * centered near the bottom. At scale 1, a 400x300 panel with a 36-pixel button and a 16-pixel
     * margin gives x = 182 and y = 248; a 40-pixel-wide panel clamps x to 16.
     */
    private fun createScrollOverlayPanel(): JPanel =
        object : JPanel(null) {
            override fun isOptimizedDrawingEnabled(): Boolean = false

            override fun doLayout() {
                scroll.setBounds(0, 0, width, height)

                val size = scrollDownButton.preferredSize
                val margin = JBUI.scale(16)
                val x = ((width - size.width) / 2).coerceAtLeast(margin)
                val y = (height - size.height - margin).coerceAtLeast(margin)
                scrollDownButton.setBounds(x, y, size.width, size.height)
            }

            // Preferred size comes from scroll, since the floating button needs no space of its
            // own.
            override fun getPreferredSize(): Dimension = scroll.preferredSize
        }.apply {
            isOpaque = false
            add(scroll)
            add(scrollDownButton)
            // The button sits at index 0, so it paints over the scroll pane.
            setComponentZOrder(scrollDownButton, 0)
            setComponentZOrder(scroll, 1)
        }

    /**
     * Starts hidden, and updateScrollDownButtonVisibility shows it. Painting is fully custom, so
     * the default content, border and focus painting are turned off.
     */
    private fun createScrollDownButton(): JButton =
        object : JButton() {
            // The diameter is DPI-scaled once, when the button is created.
            private val diameter = JBUI.scale(36)
            private val arrowGlyph = "↓"

            init {
                isVisible = false
                isOpaque = false
                isContentAreaFilled = false
                isBorderPainted = false
                isFocusPainted = false
                isRolloverEnabled = true
                border = JBUI.Borders.empty()
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                toolTipText = "Scroll to bottom"
                foreground = JBColor(0xF3F4F6, 0xE5E7EB)
                font = UIUtil.getLabelFont().deriveFont(Font.BOLD, JBUI.scale(18).toFloat())
                addActionListener { forceScrollToBottom(scroll) }
                // Forward wheel events to the scroll pane so scrolling over the button still scrolls the chat.
                addMouseWheelListener { event ->
                    val convertedPoint = SwingUtilities.convertPoint(this, event.point, scroll)
                    scroll.dispatchEvent(
                        MouseWheelEvent(
                            scroll,
                            event.id,
                            event.getWhen(),
                            event.modifiersEx,
                            convertedPoint.x,
                            convertedPoint.y,
                            event.xOnScreen,
                            event.yOnScreen,
                            event.clickCount,
                            event.isPopupTrigger,
                            event.scrollType,
                            event.scrollAmount,
                            event.wheelRotation,
                            event.preciseWheelRotation,
                        ),
                    )
                }
            }

            // Minimum, preferred and maximum sizes are all one fixed diameter, which keeps the
            // button circular under any layout.
            override fun getPreferredSize(): Dimension = Dimension(diameter, diameter)

            override fun getMinimumSize(): Dimension = preferredSize

            override fun getMaximumSize(): Dimension = preferredSize

            override fun paintComponent(g: Graphics) {
                // Paints on a copy of the Graphics so the hints and colors set here do not leak
                // into other painting; the finally block disposes the copy.
                val g2 = (g.create() as Graphics2D)
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                    )

                    // The fill darkens from idle to rollover to pressed in both themes, and each
                    // JBColor holds a light variant and a dark variant, both with alpha.
                    g2.color =
                        when {
                            model.isPressed -> JBColor(Color(80, 85, 95, 208), Color(122, 128, 138, 192))
                            model.isRollover -> JBColor(Color(86, 91, 102, 192), Color(130, 136, 146, 176))
                            else -> JBColor(Color(92, 97, 107, 176), Color(138, 144, 154, 152))
                        }
                    // Using width - 1 and height - 1 keeps the oval's outline inside the component
                    // bounds.
                    g2.fillOval(0, 0, width - 1, height - 1)

                    g2.color = JBColor(Color(147, 152, 163, 144), Color(170, 176, 186, 120))
                    g2.drawOval(0, 0, width - 1, height - 1)

                    // The arrow uses the button's own foreground and font, as set in init.
                    g2.color = this.foreground
                    g2.font = this.font
                    val metrics = g2.fontMetrics
                    val arrowBounds = metrics.getStringBounds(arrowGlyph, g2)
                    // String bounds are relative to the baseline, with a negative y above it.
                    // Subtracting bounds.x and bounds.y centers the glyph's box rather than its
                    // baseline.
                    val x = ((width - arrowBounds.width) / 2.0 - arrowBounds.x).toFloat()
                    val y = ((height - arrowBounds.height) / 2.0 - arrowBounds.y).toFloat()
                    g2.drawString(arrowGlyph, x, y)
                } finally {
                    g2.dispose()
                }
            }
        }

    /**
     * Visibility is re-evaluated on scrollbar moves, viewport changes, and resizes of both the
     * scroll pane and the message list, which grows as messages arrive.
     */
    private fun installScrollDownButtonVisibility() {
        scroll.verticalScrollBar.addAdjustmentListener {
            updateScrollDownButtonVisibility()
        }
        scroll.viewport.addChangeListener {
            updateScrollDownButtonVisibility()
        }
        scroll.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                updateScrollDownButtonVisibility()
            }
        })
        messageContainer.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                updateScrollDownButtonVisibility()
            }
        })
    }

    /**
     * Shown only when there is content below and the view is not already near the bottom. The
     * early return skips relayout when visibility is unchanged, and the overlay is revalidated
     * only if it exists.
     */
    private fun updateScrollDownButtonVisibility() {
        if (!::scrollDownButton.isInitialized) {
            return
        }
        val shouldShow = canScrollDown(scroll) && !isScrollNearBottom(scroll)
        if (scrollDownButton.isVisible == shouldShow) {
            return
        }
        scrollDownButton.isVisible = shouldShow
        if (::scrollOverlayPanel.isInitialized) {
            scrollOverlayPanel.revalidate()
            scrollOverlayPanel.repaint()
        }
    }

    /**
     * Entry point for ChatContentDocumentListener; forwards both texts to contextStatusBar.
     */
    internal fun updateBudgetIndicator(pendingText: String = "", assistantPreviewText: String? = null) {
        contextStatusBar.updateBudgetIndicator(
            pendingText = pendingText,
            assistantPreviewText = assistantPreviewText,
        )
    }

    /**
     * Used by ChatControllerRegistry: sends without auto context and leaves the editor contents
     * alone.
     */
    internal fun sendInlineMessage(text: String, attachments: List<ChatAttachment>) {
        sendMessageInternal(text, attachments, includeAutoContext = false, clearInput = false)
    }

    /**
     * Null, blank or already-selected ids change nothing; otherwise setModel runs with its
     * preference write, callback and metric.
     */
    internal fun setInlineModel(modelId: String?) {
        val resolved = modelId?.takeIf { it.isNotBlank() } ?: return
        if (resolved == selectedModelId) {
            return
        }
        setModel(resolved)
    }

    private fun sendMessage(text: String): Boolean = messageDispatcher.sendMessage(text)

    private fun sendMessageInternal(
        text: String,
        explicitAttachments: List<ChatAttachment>,
        includeAutoContext: Boolean,
        clearInput: Boolean,
    ): Boolean {
        return messageDispatcher.sendMessageInternal(
            text = text,
            explicitAttachments = explicitAttachments,
            includeAutoContext = includeAutoContext,
            clearInput = clearInput,
        )
    }

    /**
     * Runs later on the UI thread inside a write command, since changing an editor document
     * requires write access.
     */
    private fun clearInputEditor() {
        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                referencePopupProvider.editorTextField.text = ""
            }
        }
    }

    /**
     * Attachments are folded into the prompt text for the agent, while the recorded user turn
     * keeps them separate. The steps run in the order record, prepare, send, attach, so the
     * streaming UI is set up before the job is started.
     */
    private fun sendMessageViaAcp(
        userMessage: String,
        attachments: List<ChatAttachment>,
        agentCommandOverride: String? = null,
        workspaceRootOverride: Path? = null,
    ) {
        recordUserTurn(userMessage, attachments)
        // One AgentStreamUiState per reply, shared by every event of that reply through the
        // onEvent lambda.
        val streamState = AgentStreamUiState()
        logDebug(
            "acp chat start text='${truncate(userMessage)}' attachments=${attachments.size} " +
                "agent=${agentCommandOverride ?: "default"}",
        )
        val service = project.service<AcpClientService>()
        prepareStreamingSession()
        val job = service.sendPrompt(
            userMessage = formatMessageWithAttachments(userMessage, attachments),
            chatIndex = chatIndex,
            agentCommandOverride = agentCommandOverride,
            workspaceRootOverride = workspaceRootOverride?.toString(),
            onEvent = { event ->
                onAcpStreamEvent(streamState, event)
            },
        )
        attachStreamingJob(job)
    }

    private fun showStreamFailureBubble(sourceTag: String, throwable: Throwable) {
        // Authentication failures from ACP get their own bubble.
        if (sourceTag.startsWith("acp", ignoreCase = true) &&
            AcpAuthErrorParser.findAuthenticationRequiredMessage(throwable) != null
        ) {
            return
        }
        // A blank or missing message falls back to the exception's class name, so an IOException
        // without a message shows "Request failed: IOException". Tags starting with "acp" in any
        // case get the ACP prefix.
        val details = throwable.message?.trim()?.takeIf { it.isNotEmpty() }
            ?: throwable.javaClass.simpleName
        val prefix = if (sourceTag.startsWith("acp", ignoreCase = true)) "ACP request failed" else "Request failed"
        val text = "$prefix: $details"
        SwingUtilities.invokeLater {
            appendAssistantBubble(messageContainer, text)
            scrollToBottom(scroll)
        }
    }

    /**
     * Does nothing unless the error carries an authentication-required message. The bubble shows
     * the text with a button, while the history gets the text plus a markdown link when a redirect
     * URL is found.
     */
    private fun showAcpAuthRequiredMessageIfNeeded(throwable: Throwable) {
        val details = AcpAuthErrorParser.findAuthenticationRequiredMessage(throwable) ?: return
        val redirectUrl = AcpAuthErrorParser.findAuthenticationRedirectUrl(throwable)
        // The same bundle string titles the link in history and the button in the bubble.
        val actionTitle = MyBundle.message("chat.dispatcher.acp.authAction.authenticate")
        val message = buildString {
            append(MyBundle.message("chat.dispatcher.acp.authRequired"))
            appendLine()
            appendLine()
            append(details)
            appendLine()
            appendLine()
            append(MyBundle.message("chat.dispatcher.acp.authHintRedirectAuto"))
        }.trim()
        // With a redirect URL, the history text ends in a blank line and a markdown link labelled
        // with actionTitle; without one, it is the message alone.
        val persistedMessage = if (redirectUrl != null) {
            "$message\n\n[$actionTitle]($redirectUrl)"
        } else {
            message
        }
        // A repeated auth error with identical text is not shown or recorded twice; only the last
        // conversation entry is checked.
        val lastMessage = currentConversation().lastOrNull()

        if (lastMessage != null &&
            lastMessage.role == ChatRole.ASSISTANT &&
            lastMessage.content.trim() == persistedMessage
        ) {
            return
        }
        SwingUtilities.invokeLater {
            appendAcpAuthRequiredBubble(message, redirectUrl)
            scrollToBottom(scroll)
        }
        // Remembered so that clearAcpAuthRequiredMessage can strip this exact text from history
        // after authentication succeeds.
        acpAuthPersistedMessage = persistedMessage
        recordAssistantTurn(persistedMessage)
    }

    private fun appendAcpAuthRequiredBubble(message: String, authRedirectUrl: String?) {
        val text = AcpAuthRequiredTextPane().apply {
            // One point below the label font, with a floor of 10: a 13-point label gives 12, and a
            // 10.5-point label gives 10.
            val fontSize = (UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f)
            val font = UIUtil.getLabelFont().deriveFont(fontSize)
            // Text is escaped before newlines become <br>, so characters such as < in the error
            // show as text in the HTML pane.
            setBody(StringUtil.escapeXmlEntities(message).replace("\n", "<br>"), font)
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        val button = JButton(MyBundle.message("chat.dispatcher.acp.authAction.authenticate")).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // The button is disabled before the request so more clicks don't start another
                // authentication. The button itself is passed to onAcpAuthActionResult.
                isEnabled = false
                // "__default__" means no explicit agent was selected.
                val selectedAgentOverride = normalizedSelectedChatAgentKey().takeIf { it != "__default__" }
                val service = project.service<AcpClientService>()
                // The callback result goes to onAcpAuthActionResult, which re-enables this button
                // on the Swing thread.
                service.authenticateAgent(
                    selectedAgentOverride,
                    worktreeRootOverride?.toString(),
                ) { error ->
                    onAcpAuthActionResult(this, authRedirectUrl, error)
                }
            }
        }

        val content = JPanel(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(text)
            add(button)
        }
        // Only one auth bubble is kept: an earlier one still attached to the container is removed
        // before the new one is added.
        acpAuthMessageBubble?.let { bubble ->
            if (bubble.parent === messageContainer) {
                messageContainer.remove(bubble)
            }
        }
        // The bubble returned by addChatBubble is kept so that the next call or
        // clearAcpAuthRequiredMessage can remove exactly this one.
        acpAuthMessageBubble = addChatBubble(
            container = messageContainer,
            content = content,
            background = UIUtil.getPanelBackground(),
        )
    }

    /**
     * Removes the bubble if it is still attached, then every assistant message that equals the
     * remembered text after trimming. onHistoryChanged fires only if history actually changed.
     */
    private fun clearAcpAuthRequiredMessage() {
        acpAuthMessageBubble?.let { bubble ->
            if (bubble.parent === messageContainer) {
                messageContainer.remove(bubble)
                messageContainer.refreshPanel()
            }
        }
        // Both fields are reset even when nothing was removed, so a later auth error starts fresh.
        acpAuthMessageBubble = null

        val persisted = acpAuthPersistedMessage?.trim().orEmpty()
        if (persisted.isNotEmpty()) {
            val removed = currentConversation()
                .removeIf { message ->
                    matchesPersistedAssistantMessage(persisted, message)
                }
            if (removed) {
                onHistoryChanged()
            }
        }
        acpAuthPersistedMessage = null
    }

    /**
     * Called from onAcpAuthActionResult on the Swing thread, so the bubble is added directly; a
     * success text that is already last in history is not repeated.
     */
    private fun appendAcpAuthSuccessMessage() {
        val successText = MyBundle.message("chat.dispatcher.acp.authSuccess")
        val lastMessage = currentConversation().lastOrNull()
        if (lastMessage != null &&
            lastMessage.role == ChatRole.ASSISTANT &&
            lastMessage.content.trim() == successText
        ) {
            return
        }
        appendAssistantBubble(messageContainer, successText)
        scrollToBottom(scroll)
        recordAssistantTurn(successText)
    }

    /**
     * Runs the fetch and the install as synchronous, cancellable modal progress tasks, and any
     * exception ends the flow with an error dialog. Registry ids already installed are passed to
     * the dialog; a cancelled dialog or no selection installs nothing.
     */
    private fun installAcpAgentFromRegistry() {
        val service = service<AcpRegistryService>()
        val settings = PluginSettingsState.getInstance()
        // Migration runs before acpAgents is read for the installed id set.
        settings.ensureAcpAgentsMigrated()

        val agents = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<List<AcpRegistryAgent>, Exception>(
                { service.fetchRegistry() },
                MyBundle.message("acp.registry.progress.fetch"),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("acp.registry.dialog.title")
            )
            return
        }

        // Blank registry ids are left out of the installed set.
        val installedRegistryIds = settings.acpAgents
            .mapNotNull { it.registryId.takeIf(String::isNotBlank) }
            .toSet()
        val dialog = AcpRegistryInstallDialog(project, agents, installedRegistryIds)
        if (!dialog.showAndGet()) return
        val selectedAgent = dialog.selectedAgent() ?: return

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(selectedAgent) },
                MyBundle.message("acp.registry.progress.install", selectedAgent.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("acp.registry.dialog.title")
            )
            return
        }
        // persistInstalledAcpAgent also makes the new agent the selected chat agent.
        persistInstalledAcpAgent(installed)
    }

    /**
     * Same fetch-then-install sequence, with onboarding dialog titles. When simplified onboarding
     * is enabled and isNe0Installed holds, a copy converted by asNe0Agent is also upserted before
     * the plain entry is persisted and selected.
     */
    private fun installOpenCodeAgentFromOnboarding() {
        val service = service<AcpRegistryService>()
        val registry = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<AcpRegistryAgent, Exception>(
                { OpenCodeOnboardingSupport.resolveRegistryAgent(service) },
                MyBundle.message("chat.onboarding.opencode.install.progress"),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("chat.onboarding.opencode.install.button")
            )
            return
        }

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(registry) },
                MyBundle.message("acp.registry.progress.install", registry.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("chat.onboarding.opencode.install.button")
            )
            return
        }

        val settings = PluginSettingsState.getInstance()
        if (FeatureFlags.simplifiedChatOnboardingEnabled() && OpenCodeOnboardingSupport.isNe0Installed(settings)) {
            settings.upsertAcpAgent(OpenCodeOnboardingSupport.asNe0Agent(installed, settings))
        }
        persistInstalledAcpAgent(installed)
    }

    /**
     * Resolves the same registry agent as installOpenCodeAgentFromOnboarding, but persists and
     * selects only the copy converted by asNe0Agent.
     */
    private fun installNe0AgentFromOnboarding() {
        val service = service<AcpRegistryService>()
        val registry = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<AcpRegistryAgent, Exception>(
                { OpenCodeOnboardingSupport.resolveRegistryAgent(service) },
                MyBundle.message("chat.onboarding.ne0.install.primary.progress"),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("chat.onboarding.ne0.install.primary.button")
            )
            return
        }

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(registry) },
                MyBundle.message("acp.registry.progress.install", registry.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("chat.onboarding.ne0.install.primary.button")
            )
            return
        }

        val settings = PluginSettingsState.getInstance()
        persistInstalledAcpAgent(OpenCodeOnboardingSupport.asNe0Agent(installed, settings))
    }

    private fun uninstallNe0AgentFromOnboarding() {
        uninstallManagedAgentFromOnboarding(
            progressTitle = MyBundle.message("chat.onboarding.ne0.install.primary.uninstall.progress"),
            failureTitle = MyBundle.message("chat.onboarding.ne0.install.primary.uninstall.button"),
        ) { settings ->
            OpenCodeOnboardingSupport.uninstallNe0Agent(settings)
        }
    }

    private fun uninstallOpenCodeAgentFromOnboarding() {
        uninstallManagedAgentFromOnboarding(
            progressTitle = MyBundle.message("chat.onboarding.opencode.install.primary.uninstall.progress"),
            failureTitle = MyBundle.message("chat.onboarding.opencode.install.primary.uninstall.button"),
        ) { settings ->
            uninstallOpenCodeAgent(settings)
        }
    }

    /**
     * The ACP session is invalidated before the uninstall task runs. If the result reports a
     * removal, the snapshot is dropped and the selection falls back to "__default__"; on failure
     * the selection is left as it was.
     */
    private fun uninstallManagedAgentFromOnboarding(
        progressTitle: String,
        failureTitle: String,
        uninstall: (PluginSettingsState) -> OpenCodeOnboardingSupport.UninstallResult,
    ) {
        val sessionService = project.service<AcpClientService>()
        sessionService.invalidateSession()

        val settings = PluginSettingsState.getInstance()
        val result = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<OpenCodeOnboardingSupport.UninstallResult, Exception>(
                {
                    uninstall(settings)
                },
                progressTitle,
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.uninstall"),
                failureTitle
            )
            return
        }

        if (result.removed) {
            acpControlsSnapshot = null
            // applySelectedChatAgent also rebuilds the route controls and notifies onMetaChanged
            // for the bundled route.
            applySelectedChatAgent("__default__")
        }
    }

    /**
     * Persists the provider choice and its three credential strings, writes the global config and
     * updates the installed agents. It then invalidates the session, selects the preferred
     * installed agent when there is one, and returns the written config path.
     */
    private fun configureOpenCodeFromOnboarding(
        provider: OpenCodeCustomProvider,
        cloudRuApiKey: String,
        yandexApiKey: String,
        yandexFolderId: String,
    ): Path {
        val settings = PluginSettingsState.getInstance()
        OpenCodeOnboardingSupport.persistProviderSettings(
            settings,
            provider,
            cloudRuApiKey,
            yandexApiKey,
            yandexFolderId,
        )
        val configPath = OpenCodeOnboardingSupport.writeGlobalConfig(settings, provider)
        OpenCodeOnboardingSupport.updateInstalledOpenCodeAgents(settings)

        val sessionService = project.service<AcpClientService>()
        sessionService.invalidateSession()
        acpControlsSnapshot = null

        // Without a preferred installed agent, the current selection stays.
        OpenCodeOnboardingSupport.preferredInstalledAgent(settings)?.let { agent ->
            applySelectedChatAgent(agent.id)
        }
        return configPath
    }

    /**
     * Selects by the id of the config that upsertAcpAgent returns, not the input's id, and returns
     * that stored config.
     */
    private fun persistInstalledAcpAgent(installed: PluginSettingsState.AcpAgentConfig): PluginSettingsState.AcpAgentConfig {
        val settings = PluginSettingsState.getInstance()
        val enriched = OpenCodeOnboardingSupport.enrichInstalledAgent(installed, settings)
        val persisted = settings.upsertAcpAgent(enriched)
        applySelectedChatAgent(persisted.id)
        return persisted
    }

    /**
     * Empty chunks change nothing. The chunk is appended where the callback runs, and the full
     * text is copied into a string before invokeLater, so the Swing task gets a fixed snapshot.
     * The first chunk creates the bubble and later chunks update it.
     */
    private fun appendStreamingAssistant(
        accumulator: StringBuilder,
        assistantBubbleRef: AtomicReference<ChatBubble?>,
        chunk: String
    ) {
        if (chunk.isEmpty()) return
        // The thinking indicator stops on the first non-empty chunk.
        streamingUiManager.stopThinkingIndicator()
        accumulator.append(chunk)
        val text = accumulator.toString()
        SwingUtilities.invokeLater {
            // The budget preview counts the partial reply as assistant text.
            contextStatusBar.updateBudgetIndicator(referencePopupProvider.editorTextField.text, text)
            val bubble = assistantBubbleRef.get()
            if (bubble != null) {
                bubble.updateText(text, true)
            } else {
                val created = appendAssistantBubble(messageContainer, text)
                assistantBubbleRef.set(created)
            }
            scrollToBottom(scroll)
        }
    }

    private fun sendMessageViaKoogChat(
        text: String,
        attachments: List<ChatAttachment>,
    ) {
        // history is the live list, so the copy handed to stream is taken after recordUserTurn has
        // run.
        val history = currentConversation()
        recordUserTurn(text, attachments)

        val assistantResponse = StringBuilder()
        val assistantBubbleRef = AtomicReference<ChatBubble?>(null)
        // Marks a delivered Completed event so that a second one is ignored.
        val finalReceived = Ref.BooleanRef()
        logDebug("koog chat start text='${truncate(text)}' attachments=${attachments.size}")
        prepareStreamingSession()

        // Each event goes to onKoogChatEvent with the builder, bubble reference and completion
        // flag created for this reply.
        val job = project.koogChatService().stream(history.toList()) { event ->
            onKoogChatEvent(
                accumulatedText = assistantResponse,
                bubbleRef = assistantBubbleRef,
                finalDelivered = finalReceived,
                event = event,
            )
        }

        attachStreamingJob(job)
    }

    /**
     * The decision depends on the current agentMode.
     */
    private fun shouldExecuteTool(toolName: String?, args: Map<String, String>): Boolean {
        return toolApprovalHandler.shouldExecuteTool(agentMode, toolName, args)
    }

    private fun sendMessageViaKoogSkill(
        skillName: String,
        args: String,
        displayText: String
    ) {
        // The registry is refreshed before every lookup.
        val registry = SkillRegistry.getInstance(project)
        registry.refresh()
        val skill = registry.get(skillName)
        // An unknown skill only adds a bubble; nothing is recorded and no stream starts.
        if (skill == null) {
            appendAssistantBubble(messageContainer, "Unknown skill: /$skillName")
            return
        }
        // The user sees the command as typed, while the agent receives the skill's prompt.
        appendUserBubble(messageContainer, displayText, emptyList(), project)

        val executor = SkillExecutor.getInstance(project)
        // Skill overrides and the skill's own mode are set and the model override is cleared.
        // This keeps a previously chosen override from leaking into the skill run that
        // sendMessageViaKoogAgent picks up.
        pendingSkillOverrides = executor.buildOverrides(skill)
        pendingModelOverride = null
        pendingExecutionModeOverride = executor.resolveMode(skill, agentMode.toExecutionMode())

        val modifiedText = executor.buildSkillPrompt(skill, args)

        // Send via the normal Koog agent path with the pending skill overrides set
        sendMessageViaKoogAgent(modifiedText, emptyList())
    }

    private fun sendMessageViaKoogSubagent(subagentName: String, task: String) {
        val registry = SubagentRegistry.getInstance(project)
        registry.refresh()
        val definition = registry.get(subagentName)
        if (definition == null) {
            // Lists the registered names, for example "Available: review, docs", or "(none)" when
            // the registry is empty.
            val available = registry.all().joinToString(", ") { it.name }.ifBlank { "(none)" }
            appendAssistantBubble(messageContainer, "Unknown subagent '$subagentName'. Available: $available")
            scrollToBottom(scroll)
            return
        }
        // Per-call overrides for skills, model and execution mode, consumed by the next agent run.
        pendingSkillOverrides = definition.toSkillOverrides()
        // A null modelId in the definition leaves the run without a model override.
        pendingModelOverride = definition.modelId
        pendingExecutionModeOverride = definition.defaultExecutionMode()
        sendMessageViaKoogAgent(task, emptyList())
    }

    /**
     * Without a mode override, the run uses agentMode converted by toExecutionMode. The model
     * payload folds attachments into the text, while the recorded turn keeps them separate.
     */
    private fun sendMessageViaKoogAgent(
        userMessage: String,
        attachments: List<ChatAttachment>,
        workspaceRootOverride: Path? = null,
    ) {
        val streamUiState = AgentStreamUiState()
        val modelPayload = formatMessageWithAttachments(userMessage, attachments)
        val conversation = currentConversation()
        recordUserTurn(
            content = userMessage,
            attachments = attachments,
        )
        // Read and cleared before prepareStreamingSession, so an exception later in this call
        // cannot carry them into the next run.
        val skillOverrides = pendingSkillOverrides
        pendingSkillOverrides = null
        val modelOverride = pendingModelOverride
        pendingModelOverride = null
        val modeOverride = pendingExecutionModeOverride
        pendingExecutionModeOverride = null
        prepareStreamingSession()
        val job = project.koogAgentService().run(
            chatIndex,
            modelPayload,
            conversation,
            modeOverride ?: agentMode.toExecutionMode(),
            modelOverride,
            workspaceRootOverride,
            skillOverrides,
        ) { event ->
            onKoogAgentEvent(streamUiState, event)
        }
        attachStreamingJob(job)
    }

    /**
     * Cancels any running reply first. When called on the Swing thread, attachStreamingJob stores
     * the new job before the cancelled job's invokeLater cleanup runs, so that cleanup finds a
     * different activeJob and skips.
     */
    private fun prepareStreamingSession() {
        activeJob?.cancel()
        streamingAssistantTokens = 0
        // Opens a change batch that onStreamingJobFinished closes with completeBatch.
        changeTracker.startBatch(chatIndex)
        streamingUiManager.showStopButton()
        streamingUiManager.setInputEnabled(false)
        streamingUiManager.startThinkingIndicator()
    }

    private fun attachStreamingJob(job: Job) {
        activeJob = job
        // invokeOnCompletion can run on any thread; onStreamingJobFinished hops to the Swing event
        // thread before touching activeJob or Swing state.
        job.invokeOnCompletion { cause -> onStreamingJobFinished(job, cause) }
    }

    /**
     * Without an active job nothing happens. Otherwise a bubble and a metric come first, and the
     * cancel leads to the normal cleanup in onStreamingJobFinished.
     */
    private fun interruptGeneration() {
        val job = activeJob ?: return
        appendAssistantBubble(messageContainer, "Request interrupted.")
        metrics.collect(Metric.MetricID.CHAT_INTERRUPTED, mapOf(Metric.MetricParams.CHAT_ID.key to chatIndex.toString()))
        job.cancel()
    }

    /**
     * Called when the chat's tab or editor closes: a running reply and a pending ACP controls
     * request are cancelled, with no bubble or metric.
     */
    internal fun dispose() {
        activeJob?.cancel()
        acpControlsJob?.cancel()
    }

    /**
     * Search text for one option: value, name and description joined by spaces.
     */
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

    /**
     * On error, a dialog is shown and the controls are reloaded, so the display is rebuilt from
     * the agent's current controls. On success, the returned snapshot replaces the current one and
     * the budget is recomputed.
     */
    private fun onAcpControlApplied(snapshot: AcpSessionControlsSnapshot?, error: Throwable?) {
        SwingUtilities.invokeLater {
            if (error != null) {
                logger.warn("Failed to apply ACP control selection", error)
                Messages.showErrorDialog(
                    project,
                    error.message ?: "Failed to apply ACP control.",
                    Branding.name,
                )
                controlsToolbar.refreshAgentModeButton()
                controlsToolbar.adjustForCurrentWidth()
                refreshAcpRouteControls()
                return@invokeLater
            }

            acpControlsSnapshot = snapshot
            renderRouteInputControls()
            controlsToolbar.refreshAgentModeButton()
            controlsToolbar.adjustForCurrentWidth()
            if (::referencePopupProvider.isInitialized) {
                contextStatusBar.updateBudgetIndicator(referencePopupProvider.editorTextField.text)
            }
        }
    }

    private fun onChatInputSubmitted(text: String): Boolean = sendMessage(text)

    /**
     * PlanUpdate flushes buffered text before the plan is shown, and Completed uses the text
     * accumulated in state. Error goes to contentManager and may add the auth prompt.
     */
    private fun onAcpStreamEvent(state: AgentStreamUiState, event: AcpStreamEvent) {
        when (event) {
            is AcpStreamEvent.AgentContentText -> {
                // Agent text deltas accumulate in state through contentManager.
                contentManager.renderAgentTextDelta(state, event.text)
            }
            is AcpStreamEvent.PlanUpdate -> {
                contentManager.flushAgentText(state)
                changeSummaryPanelManager.updateInlinePlan(event.entries)
                // An empty plan clears the flag that hasPreviousPlan reads.
                lastAssistantHadPlan = event.entries.isNotEmpty()
                metrics.collect(
                    Metric.MetricID.CHAT_PLAN_RENDERED,
                    mapOf(
                        Metric.MetricParams.COUNT.key to event.entries.size.toString(),
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                    )
                )
                logDebug("acp plan update entries=${event.entries.size}")
            }
            is AcpStreamEvent.UsageUpdate -> {
                // The indicator is recomputed from the status bar's own sources; event.usage is
                // only logged.
                if (::referencePopupProvider.isInitialized) {
                    contextStatusBar.updateBudgetIndicator(referencePopupProvider.editorTextField.text)
                } else {
                    contextStatusBar.updateBudgetIndicator()
                }
                logDebug("acp usage update used=${event.usage.usedTokens} size=${event.usage.maxTokens}")
            }
            is AcpStreamEvent.ToolCallUpdate -> {
                // The final flag is passed through so contentManager can tell when the tool call
                // is done.
                contentManager.renderAgentToolUpdate(state, event.toolCall.toViewModel(), event.final)
                logDebug("acp tool update id=${event.toolCall.id} final=${event.final}")
            }
            is AcpStreamEvent.Completed -> {
                contentManager.completeAgentResponse(state, state.accumulatedText.toString(), "acp chat")
            }
            is AcpStreamEvent.Error -> {
                contentManager.handleAgentStreamError(event.throwable, "acp chat")
                // Runs after contentManager's error handling and adds the auth prompt only for
                // authentication-required errors.
                showAcpAuthRequiredMessageIfNeeded(event.throwable)
            }
        }
    }

    /**
     * Re-enables the button on either outcome. On error, it opens a browser at the redirect URL
     * from the original auth error or, failing that, one parsed from this error, when either
     * exists. On success, the auth bubble and its history entry are removed, a success note is
     * added and the controls reload.
     */
    private fun onAcpAuthActionResult(
        button: JButton,
        authRedirectUrl: String?,
        error: Throwable?,
    ) {
        SwingUtilities.invokeLater {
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

    /**
     * Only assistant messages match, and they are compared after trimming.
     */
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

    /**
     * Deltas stream into the bubble, and Completed is handled at most once. Errors whose message
     * contains the coroutine cancellation text are dropped, so an interrupt or a newer send shows
     * no failure bubble.
     */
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
                if (finalDelivered.element) return
                finalDelivered.element = true
                // A blank final response falls back to the streamed text: response "" after deltas
                // "Hi" and " there" gives "Hi there".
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

                // Recorded on the thread the callback runs on, while the bubble update waits for
                // the Swing thread.
                recordAssistantTurn(finalText)
            }
            is KoogChatStreamEvent.Error -> {
                val errorMessage = event.throwable.message ?: event.throwable.javaClass.simpleName
                if (errorMessage.contains("StandaloneCoroutine was cancelled")) {
                    return
                }
                logDebug("koog chat error: $errorMessage")
                logger.warn("[koog chat] streaming failed", event.throwable)
                showStreamFailureBubble("koog chat", event.throwable)
            }
        }
    }

    private fun subagentDisplayName(subagent: SubagentDefinition): CharSequence = subagent.name

    /**
     * Content and reasoning deltas both feed contentManager's text stream, tool updates may first
     * need an approval decision, and Completed prefers the service response over the accumulated
     * text.
     */
    private fun onKoogAgentEvent(state: AgentStreamUiState, event: KoogStreamEvent) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> {
                if (event.text.isNotEmpty()) {
                    logDebug("koog agent delta len=${event.text.length}")
                    contentManager.renderAgentTextDelta(state, event.text)
                }
            }
            is KoogStreamEvent.ReasoningDelta -> {
                // Reasoning text is normalized first, and empty results are skipped, so no empty
                // thinking section is opened.
                val reasoningText = ChatUiTextUtils.normalizeWrapSymbols(event.text)
                if (reasoningText.isNotEmpty()) {
                    logDebug("koog agent reasoning delta len=${reasoningText.length}")
                    // Open the collapsible thinking section only once per response
                    val prefix = if (state.accumulatedText.contains("► **THINKING**")) {
                        ""
                    } else {
                        "\n\n<details>\n<summary>► **THINKING**</summary>\n\n"
                    }
                    contentManager.renderAgentTextDelta(state, prefix + reasoningText)
                }
            }
            is KoogStreamEvent.ToolCallUpdate -> {
                // The status is lowercased, so "AWAITING_APPROVAL" counts as awaiting through
                // "await". The decision is sent to the service either way, and a rejected tool is
                // not rendered.
                val status = event.snapshot.status?.lowercase()
                val awaitingDecision = status?.contains("pending") == true ||
                    status?.contains("await") == true
                if (awaitingDecision) {
                    logDebug("koog agent tool pending id=${event.snapshot.id} name=${event.snapshot.name}")
                    // shouldExecuteTool is consulted only for pending tools; other updates render
                    // directly.
                    val decision = shouldExecuteTool(event.snapshot.name, event.snapshot.arguments)
                    project.koogAgentService().resolvePendingTool(event.snapshot.id, decision)
                    if (!decision) {
                        return
                    }
                }

                contentManager.renderAgentToolUpdate(state, event.snapshot.toViewModel(), event.final)
                logDebug("koog agent tool update id=${event.snapshot.id} final=${event.final} status=${event.snapshot.status}")
            }
            is KoogStreamEvent.Completed -> {
                // Falls back to the accumulated text when the response is blank, as in the koog
                // chat path.
                val finalText = event.response.ifBlank { state.accumulatedText.toString() }
                contentManager.completeAgentResponse(state, finalText, "koog agent")
            }
            is KoogStreamEvent.Error -> {
                contentManager.handleAgentStreamError(event.throwable, "koog agent")
            }
        }
    }

    /**
     * Runs on the Swing thread, and only for the job still stored in activeJob, so a job replaced
     * by a newer send leaves the new reply's UI untouched. The queue is drained last, after
     * activeJob is cleared, so the next message's busy check passes.
     */
    private fun onStreamingJobFinished(job: Job, cause: Throwable?) {
        SwingUtilities.invokeLater {
            if (activeJob == job) {
                activeJob = null
                streamingAssistantTokens = 0
                // Input and send button are restored before the batch is closed, and
                // finishAgentFlow ends the flow panel for this reply.
                streamingUiManager.stopThinkingIndicator()
                streamingUiManager.showSendButton()
                streamingUiManager.setInputEnabled(true)
                contentManager.finishAgentFlow()

                changeTracker.completeBatch(chatIndex)
                // The change summary is refreshed from this batch's stats even when the run failed
                // or was cancelled.
                changeSummaryPanelManager.updateChangeSummary(changeTracker.getStats(chatIndex))
                // The budget is recomputed with zero streaming tokens, since the counter was reset
                // just above.
                contextStatusBar.updateBudgetIndicator(referencePopupProvider.editorTextField.text)

                // A null cause means normal completion; cancelled or failed runs get no change
                // summary bubble.
                if (cause == null) {
                    changeSummaryPanelManager.appendChangeSummaryBubbleToChat()
                }

                queueManager.dispatchNextQueuedMessage()
            }
        }
    }
}
