/*
 * Runs one chat tab by building each collaborator (queue, content, dispatcher, toolbar, status bar
 * and the rest) lazily and wiring it to the controller through lambdas, so every collaborator
 * reads the current agent mode, execution target, model and worktree at call time rather than a
 * copy. Because each is a lazy delegate, construction happens on first access, and some
 * collaborators are built as a side effect of building others. Shared state lives on the
 * controller: the messages and agentWorkflows maps keyed by chatIndex, activeJob,
 * worktreeRootOverride, agentFlowPanel and sessionState. Toolbar choices are written both to this
 * chat and to PluginSettingsState as the new default, then the status bar is refreshed and session
 * metadata persisted.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.AcpRegistrySupport
import com.github.sollerex.cod3.acp.OpenCodeOnboardingSupport
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.koog.GitWorktreeService
import com.github.sollerex.cod3.koog.PendingEditsService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.content.ChatChangeSummaryPanelManager
import com.github.sollerex.cod3.toolWindow.chat.content.ChatContentManager
import com.github.sollerex.cod3.toolWindow.chat.message.AutoContextProvider
import com.github.sollerex.cod3.toolWindow.chat.message.ChatMessageDispatcher
import com.github.sollerex.cod3.toolWindow.chat.message.ChatQueueManager
import com.github.sollerex.cod3.toolWindow.chat.message.ChatSlashCommandHandler
import com.github.sollerex.cod3.toolWindow.chat.message.ChatToolApprovalHandler
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.render.ToolRenderer
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.service.ChatContextBudgetService
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatContextStatusBar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatControlsToolbar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputBarBuilder
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputSurfaceRenderer
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatNe0GatePanelFactory
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatOnboardingPanelManager
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatStreamingUiManager
import com.github.sollerex.cod3.toolWindow.chat.ui.ContextBudgetIndicator
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.google.gson.Gson
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import kotlinx.coroutines.Job
import java.awt.Color
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.JScrollPane

/**
 * One chat tab instance within the tool window.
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
     * isExecuting is false both when no job was ever started and when the last one finished or was
     * cancelled, since activeJob?.isActive == true treats a null job as idle.
     */
    private val queueManager: ChatQueueManager by lazy {
        ChatQueueManager(
            project = project,
            pendingMessages = pendingMessages,
            dispatchQueued = { queued -> dispatchQueuedMessage(queued) },
            isExecuting = { activeJob?.isActive == true },
            clearInput = { clearInputEditor() },
            requestDispatch = ::requestDispatch,
        )
    }

    /**
     * contentManager, inputSurfaceRenderer and the dispatcher's shouldGatePatchReview all reach
     * this manager, so whichever of them runs first constructs it. The "CHANGE_SUMMARY::" prefix
     * is fixed here and handed to the manager as its marker prefix.
     */
    private val changeSummaryPanelManager: ChatChangeSummaryPanelManager by lazy {
        ChatChangeSummaryPanelManager(
            project = project,
            chatIndex = chatIndex,
            changeTracker = changeTracker,
            pendingEditsService = pendingEditsService,
            gson = gson,
            markerPrefix = "CHANGE_SUMMARY::",
            currentConversation = { currentConversation() },
            onHistoryChanged = onHistoryChanged,
            messageContainer = messageContainer,
            scroll = scroll,
            refreshPanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
        )
    }

    /**
     * The installed checks call PluginSettingsState.getInstance() on every call, so after an
     * install or uninstall callback the next check sees the updated settings. hasVisibleMessages
     * is just whether this chat's conversation list is non-empty.
     */
    private val onboardingPanelManager: ChatOnboardingPanelManager by lazy {
        ChatOnboardingPanelManager(
            project = project,
            messageContainer = messageContainer,
            scroll = scroll,
            referencePopupProvider = referencePopupProvider,
            hasVisibleMessages = { currentConversation().isNotEmpty() },
            refreshPanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
            isNe0Installed = { OpenCodeOnboardingSupport.isNe0Installed(PluginSettingsState.getInstance()) },
            isOpenCodeInstalled = { OpenCodeOnboardingSupport.isOpenCodeInstalled(PluginSettingsState.getInstance()) },
            onInstallNe0 = ::installNe0AgentFromOnboarding,
            onUninstallNe0 = ::uninstallNe0AgentFromOnboarding,
            onInstallOpenCode = ::installOpenCodeAgentFromOnboarding,
            onUninstallOpenCode = ::uninstallOpenCodeAgentFromOnboarding,
            onSaveOpenCodeCustomProvider = ::saveOpenCodeCustomProvider,
            onOpenModelSettings = { ShowSettingsUtilImpl.showSettingsDialog(project, "cod3.settings.models", "") },
        )
    }

    /**
     * agentFlowPanel and activeWorkflowHistory are exposed as getter and setter pairs, so the
     * content manager can replace them while the controller keeps the single stored reference that
     * other collaborators also read. The warn lambda picks the one-argument or two-argument
     * logger.warn depending on whether an error is present. setLastAssistantHadPlan writes into
     * sessionState.
     */
    private val contentManager: ChatContentManager by lazy {
        ChatContentManager(
            project = project,
            chatIndex = chatIndex,
            messages = messages,
            agentWorkflows = agentWorkflows,
            metricService = metrics,
            messageContainer = messageContainer,
            scroll = scroll,
            toolRenderer = toolRenderer,
            changeSummaryPanelManager = changeSummaryPanelManager,
            onHistoryChanged = onHistoryChanged,
            logError = { message -> logger.error(message) },
            warn = { message, error -> if (error == null) logger.warn(message) else logger.warn(message, error) },
            stopThinkingIndicator = { streamingUiManager.stopThinkingIndicator() },
            promptText = { referencePopupProvider.editorTextField.text },
            generateTitleIfEnabled = { prompt, assistantText -> maybeGenerateTitle(prompt, assistantText) },
            setExecutionCycle = { current -> executionCycle.set(current) },
            setLastAssistantHadPlan = { value -> sessionState.lastAssistantHadPlan = value },
            refreshPanel = { messageContainer.refreshPanel() },
            scrollToBottom = { scroll.scrollToBottom() },
            currentAgentFlowPanel = { agentFlowPanel },
            setAgentFlowPanel = { agentFlowPanel = it },
            currentActiveWorkflowHistory = { activeWorkflowHistory },
            setActiveWorkflowHistory = { activeWorkflowHistory = it },
        )
    }

    /**
     * Patch review is gated when either the last assistant reply had a plan or the change summary
     * manager holds an inline plan. handleSlashCommand and updateContextBudget are bound
     * references, so building this dispatcher immediately forces slashCommandHandler and
     * contextStatusBar into existence too.
     */
    private val messageDispatcher: ChatMessageDispatcher by lazy {
        ChatMessageDispatcher(
            project = project,
            chatIndex = chatIndex,
            autoContextProvider = autoContextProvider,
            queueManager = queueManager,
            messageContainer = messageContainer,
            scroll = scroll,
            hasAttachments = { referencePopupProvider.hasAttachments() },
            detachAttachments = {
                referencePopupProvider.detachAttachments().map {
                    // Copies each detached reference into a ChatAttachment with the same six
                    // fields. The status bar snapshot below builds ChatAttachment the same way.
                    ChatAttachment(it.title, it.content, it.icon, it.navigationPath, it.startOffset, it.endOffset)
                }
            },
            promptText = { referencePopupProvider.editorTextField.text },
            currentAgentMode = { agentMode },
            currentExecutionTarget = { executionTarget },
            currentChatAgentKey = { normalizedSelectedChatAgentKey() },
            currentModelId = { selectedModelId },
            currentAutoContextEnabled = { autoContextEnabled },
            shouldGatePatchReview = { lastAssistantHadPlan || changeSummaryPanelManager.hasInlinePlan() },
            isTitleGenerated = { titleGenerated },
            setTitleGenerated = { titleGenerated = it },
            setAgentMode = { agentMode = it },
            removeOnboardingIfPresent = { onboardingPanelManager.removeIfPresent() },
            clearInput = { clearInputEditor() },
            isExecuting = { activeJob?.isActive == true },
            handleSlashCommand = slashCommandHandler::handle,
            setContextBudgetAttachments = { attachments -> contextStatusBar.setContextBudgetAttachments(attachments) },
            updateContextBudget = contextStatusBar::updateContextBudget,
            appendUiLog = { logEntries.add(it) },
            // Reuses this chat's worktree, then one already on disk, and otherwise creates a new one.
            resolveWorktreeRoot = {
                val existing = worktreeRootOverride
                if (existing != null && Files.isDirectory(existing)) {
                    // A cached path is trusted only while its directory still exists. If it was
                    // deleted, control falls through to the lookup and creation below.
                    existing
                } else {
                    // project.basePath can be null, in which case no worktree root can be derived.
                    val base = project.basePath
                    // With no base path the result is null, and worktreeRootOverride is left as it
                    // was.
                    if (base == null) {
                        null
                    } else {
                        // For chatIndex 3 the expected path is <base>/.cod3/worktrees/chat-3, one
                        // directory per chat tab.
                        val root = Paths.get(base)
                        val name = "chat-$chatIndex"
                        val expectedPath = root.resolve(".cod3/worktrees").resolve(name)
                        // A directory left on disk under that name is reused and cached, so no
                        // second worktree is created for the same chat.
                        if (Files.isDirectory(expectedPath)) {
                            worktreeRootOverride = expectedPath
                            expectedPath
                        } else {
                            // createWorktree may return null, and the override is then set to
                            // null. The next resolution tries the lookup and creation again
                            // instead of keeping a failed result.
                            val created = project.service<GitWorktreeService>().createWorktree(name)
                            val createdPath = created?.path
                            worktreeRootOverride = createdPath
                            createdPath
                        }
                    }
                }
            },
            startAcpExecution = { prompt, attachments, agentKey, workingDir ->
                startAcpExecution(prompt, attachments, agentKey, workingDir)
            },
            startChatExecution = { prompt, attachments -> startChatExecution(prompt, attachments) },
            startAgentExecution = { prompt, attachments, workingDir ->
                startAgentExecution(prompt, attachments, workingDir)
            },
            showError = { message -> logger.warn(message) },
            metricService = metrics,
            onTitleGenerated = onTitleGenerated,
        )
    }

    /**
     * Each selection callback follows the same order: update this chat's field, store it as the
     * preferred default in PluginSettingsState, refresh the status bar, then persist session
     * metadata. onStopApprovalModeSelected only writes maxToolIterations to settings and touches
     * no chat state.
     */
    private val controlsToolbar: ChatControlsToolbar by lazy {
        ChatControlsToolbar(
            budgetIndicator = budgetIndicator,
            isExecutionTargetMenuEnabled = { FeatureFlags.chatExecutionTargetMenuEnabled() },
            isBundledRouteSelected = { isBundledRouteSelected() },
            currentExecutionTarget = { executionTarget },
            currentSelectedChatAgent = { currentSelectedChatAgentOption() },
            currentChatAgentOptions = { currentChatAgentOptions() },
            currentAgentMode = { agentMode },
            currentToolIterationBudget = { PluginSettingsState.getInstance().maxToolIterations },
            onExecutionTargetSelected = { target ->
                executionTarget = target
                if (executionTarget == ExecutionTarget.WORKTREE && agentMode == AgentMode.CHAT) {
                    // CHAT mode cannot stay selected with the WORKTREE target, so the mode is
                    // raised to AGENT_CONFIRM and stored as the preferred mode. This happens
                    // before the status bar refresh so the refresh shows both changes.
                    agentMode = AgentMode.AGENT_CONFIRM
                    PluginSettingsState.getInstance().preferredAgentMode = agentMode.name
                }
                val existingWorktree = worktreeRootOverride
                if (existingWorktree != null && !Files.isDirectory(existingWorktree)) {
                    // A cached worktree path whose directory is gone is cleared, so the next
                    // resolveWorktreeRoot looks up or creates the worktree again.
                    worktreeRootOverride = null
                }
                PluginSettingsState.getInstance().preferredExecutionTarget = executionTarget.name
                refreshContextStatusBar()
                persistSessionMetaIfNeeded()
            },
            onAgentSelected = { key ->
                AcpRegistrySupport.normalizeSelectedAgentKey(PluginSettingsState.getInstance(), key)?.let { normalizedKey ->
                    val changed = normalizedKey != selectedChatAgentKey
                    // When normalizeSelectedAgentKey returns null, the let block is skipped and
                    // nothing changes. changed is computed before this assignment, so selecting
                    // the agent that is already chosen still saves and refreshes but gives changed
                    // == false.
                    selectedChatAgentKey = normalizedKey
                    PluginSettingsState.getInstance().preferredChatAgent = normalizedKey
                    refreshContextStatusBar()
                    persistSessionMetaIfNeeded()
                    if (changed && AcpRegistrySupport.isOpenCodeKey(normalizedKey)) {
                        // OpenCode models are refreshed only on an actual switch to an OpenCode
                        // key, not when the same OpenCode agent is picked again.
                        project.service<AcpClientService>().refreshOpenCodeModelsSafely()
                    }
                }
            },
            onModeSelected = { mode ->
                agentMode = mode
                PluginSettingsState.getInstance().preferredAgentMode = agentMode.name
                refreshContextStatusBar()
                persistSessionMetaIfNeeded()
            },
            currentAcpApprovalPresetOptions = { currentAcpApprovalPresetOptions() },
            selectedAcpApprovalPreset = { currentAcpApprovalPresetSelection() },
            onAcpApprovalPresetSelected = { presetId ->
                setSelectedAcpApprovalPresetId(presetId)
                PluginSettingsState.getInstance().acpApprovalPreset = presetId
                refreshContextStatusBar()
                persistSessionMetaIfNeeded()
            },
            onStopApprovalModeSelected = { maxIterations ->
                PluginSettingsState.getInstance().maxToolIterations = maxIterations
            },
            onInstallRegistryAgent = { installAcpAgentFromRegistry() },
            onOpenAgentSettings = {
                ShowSettingsUtilImpl.showSettingsDialog(project, "cod3.settings.agents", "")
            },
        )
    }

    /**
     * Toggling auto-context updates this chat's flag and the global default and refreshes the
     * status bar. Unlike the toolbar callbacks, it does not call persistSessionMetaIfNeeded.
     */
    private val inputBarBuilder: ChatInputBarBuilder by lazy {
        ChatInputBarBuilder(
            isAutoContextEnabled = { autoContextEnabled },
            onAutoContextChanged = { enabled ->
                autoContextEnabled = enabled
                PluginSettingsState.getInstance().autoContext = enabled
                refreshContextStatusBar()
            },
            sendTooltipText = ::getSendTooltipText,
        )
    }

    /**
     * attachmentSnapshot and budgetIndicator check ::isInitialized on their lateinit properties.
     * The status bar can therefore be queried before the input editor or budget indicator exists,
     * and it gets an empty list or null instead of an exception.
     */
    private val contextStatusBar: ChatContextStatusBar by lazy {
        ChatContextStatusBar(
            chatIndex = chatIndex,
            logger = logger,
            isVerboseLoggingEnabled = { verboseLogging },
            selectedModelId = { selectedModelId },
            executionTarget = { executionTarget },
            selectedChatAgentDisplayName = { currentSelectedChatAgentOption().displayName },
            selectedChatAgentKey = { normalizedSelectedChatAgentKey() },
            agentMode = { agentMode },
            currentConversation = { currentConversation() },
            currentWorkflows = { currentWorkflows() },
            attachmentSnapshot = {
                if (::referencePopupProvider.isInitialized) {
                    // The snapshot is taken with currentAttachments, whereas the dispatcher uses
                    // detachAttachments.
                    referencePopupProvider.currentAttachments().map {
                        ChatAttachment(it.title, it.content, it.icon, it.navigationPath, it.startOffset, it.endOffset)
                    }
                } else {
                    // This is reached when referencePopupProvider has not been initialized yet, so
                    // there are no attachments to report.
                    emptyList()
                }
            },
            streamingAssistantTokens = { streamingAssistantTokens },
            setStreamingAssistantTokens = { streamingAssistantTokens = it },
            budgetIndicator = { if (::budgetIndicator.isInitialized) budgetIndicator else null },
            updateSendComponentSize = { component ->
                component.maximumSize = java.awt.Dimension(
                    Int.MAX_VALUE,
                    component.preferredSize.height,
                )
            },
            currentAcpSessionUsageSnapshot = {
                project.service<AcpClientService>().currentSessionUsageSnapshot()
            },
            contextBudgetService = contextBudgetService,
        )
    }

    /**
     * Uses the same sizing rule as the status bar: maximum width is Int.MAX_VALUE and maximum
     * height is the component's preferred height. The component can therefore stretch sideways but
     * not grow taller than it prefers.
     */
    private val inputSurfaceRenderer: ChatInputSurfaceRenderer by lazy {
        ChatInputSurfaceRenderer(
            inputBackground = inputBackground,
            hasFocus = { referencePopupProvider.editorTextField.isFocusOwner },
            updateSendComponentSize = { component -> component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, component.preferredSize.height) },
            toggleFilesListExpanded = { changeSummaryPanelManager.toggleFilesListExpanded() },
            isFilesListExpanded = { changeSummaryPanelManager.isFilesListCurrentlyExpanded() },
        )
    }

    /**
     * contentManager reaches this manager through its stopThinkingIndicator lambda, so that call
     * constructs it if nothing else has.
     */
    private val streamingUiManager: ChatStreamingUiManager by lazy {
        ChatStreamingUiManager(
            messageContainer = messageContainer,
            scroll = scroll,
        )
    }

    /**
     * agentFlowPanel is passed as a getter because contentManager can replace the panel, and the
     * handler must see the current one.
     */
    private val toolApprovalHandler: ChatToolApprovalHandler by lazy {
        ChatToolApprovalHandler(
            project = project,
            logger = logger,
            messageContainer = messageContainer,
            scroll = scroll,
            currentAgentFlowPanel = { agentFlowPanel },
            appendUiLog = { logEntries.add(it) },
        )
    }

    /**
     * The factory is built from ne0DeviceAuthService alone and gets no chat state.
     */
    private val ne0GatePanelFactory: ChatNe0GatePanelFactory by lazy {
        ChatNe0GatePanelFactory(ne0DeviceAuthService)
    }

    /**
     * Slash commands reuse the controller's streaming, sending and display paths. attachSelection
     * ignores its third argument and passes filename before content to attachStoredTextSnippet.
     */
    private val slashCommandHandler: ChatSlashCommandHandler by lazy {
        ChatSlashCommandHandler(
            project = project,
            chatIndex = chatIndex,
            messageContainer = messageContainer,
            scroll = scroll,
            currentConversation = { currentConversation() },
            currentWorkflows = { currentWorkflows() },
            currentModelId = { selectedModelId },
            currentAgentMode = { agentMode.name },
            streamAssistant = { prompt, body, commandLabel -> streamAssistantResponse(prompt, body, commandLabel) },
            clearAttachments = { referencePopupProvider.clearAttachments() },
            ensureOnboardingPanelVisible = { onboardingPanelManager.showIfNeeded() },
            sendWithAttachments = { prompt, attachments -> sendMessageWithAttachments(prompt, attachments) },
            attachSelection = { content, filename, _ -> referencePopupProvider.attachStoredTextSnippet(filename, content) },
            showChatEntry = { role, content -> showChatEntry(role, content) },
        )
    }
}
