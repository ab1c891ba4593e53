package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.AcpRegistrySupport
import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.content.ChatChangeSummaryPanelManager
import com.github.sollerex.cod3.toolWindow.chat.content.ChatContentManager
import com.github.sollerex.cod3.toolWindow.chat.message.ChatMessageDispatcher
import com.github.sollerex.cod3.toolWindow.chat.message.ChatQueueManager
import com.github.sollerex.cod3.toolWindow.chat.message.ChatSlashCommandHandler
import com.github.sollerex.cod3.toolWindow.chat.message.ChatToolApprovalHandler
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAgentOption
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.QueuedMessage
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatContextStatusBar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatControlsToolbar
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputBarBuilder
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatInputSurfaceRenderer
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatNe0GatePanelFactory
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatOnboardingPanelManager
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatStreamingUiManager
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.ArrayDeque
import javax.swing.JComponent
import kotlinx.coroutines.Job

/**
 * Controls one chat tab. chatIndex tags log lines and metrics. onMetaChanged always receives mode,
 * model id, execution target and normalized agent key, in that order.
 */
class ChatController(
    private val project: Project,
    private val chatIndex: Int,
    sessionMessages: Map<*, *>,
    sessionMetadata: Map<*, *>,
    private val logger: Logger,
    initialMode: String? = null,
    initialModel: String? = null,
    initialTarget: String? = null,
    initialChatAgentKey: String? = null,
    private val onMetaChanged: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onDispose: () -> Unit = {},
    onTitle: (String) -> Unit = {},
) {

    // All session-scoped fields below are plain pass-throughs to this state object. No extra logic
    // runs on get or set.
    private val sessionState: ChatControllerState = ChatControllerState()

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
    private var worktreeRootOverride: Path?
        get() = sessionState.worktreeRootOverride
        set(value) {
            sessionState.worktreeRootOverride = value
        }
    private var streamingAssistantTokens: Int
        get() = sessionState.streamingAssistantTokens
        set(value) {
            sessionState.streamingAssistantTokens = value
        }
    private val pendingMessages: ArrayDeque<QueuedMessage>
        get() = sessionState.pendingMessages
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

    // Both getters look the value up on each access instead of caching it.
    private val verboseLogging: Boolean get() = PluginSettingsState.getInstance().verboseAgentLogging
    private val metrics: MetricService get() = MetricService.getInstance(project)
    private var modelSelector: ModelComboBox? = null
    private var reasoningSelector: JComponent? = null
    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    private var acpControlsJob: Job? = null
    private var acpControlsRequestId: Long = 0L
    // Each helper is built on first use and receives this controller. Construction order therefore
    // follows first access, not declaration order.
    private val queueManager: ChatQueueManager by lazy {
        ChatQueueManager(this)
    }
    private val changeSummaryPanelManager: ChatChangeSummaryPanelManager by lazy {
        ChatChangeSummaryPanelManager(this)
    }
    private val onboardingPanelManager: ChatOnboardingPanelManager by lazy {
        ChatOnboardingPanelManager(this)
    }
    private val contentManager: ChatContentManager by lazy {
        ChatContentManager(this)
    }
    private val messageDispatcher: ChatMessageDispatcher by lazy {
        ChatMessageDispatcher(this)
    }
    private val controlsToolbar: ChatControlsToolbar by lazy {
        ChatControlsToolbar(this)
    }
    private val inputBarBuilder: ChatInputBarBuilder by lazy {
        ChatInputBarBuilder(this)
    }
    private val contextStatusBar: ChatContextStatusBar by lazy {
        ChatContextStatusBar(this)
    }
    private val inputSurfaceRenderer: ChatInputSurfaceRenderer by lazy {
        ChatInputSurfaceRenderer(this)
    }
    private val streamingUiManager: ChatStreamingUiManager by lazy {
        ChatStreamingUiManager(this)
    }
    private val toolApprovalHandler: ChatToolApprovalHandler by lazy {
        ChatToolApprovalHandler(this)
    }
    private val ne0GatePanelFactory: ChatNe0GatePanelFactory by lazy {
        ChatNe0GatePanelFactory(this)
    }
    private val slashCommandHandler: ChatSlashCommandHandler by lazy {
        ChatSlashCommandHandler(this)
    }

    // This is a no-op unless verbose agent logging is on. The setting is read on every call, so
    // toggling it takes effect immediately.
    private fun logDebug(message: String) {
        if (!verboseLogging) return
        logger.info("[chat-$chatIndex] $message")
    }

    // Null gives "". For example, a 600-char text with the default limit 500 becomes its first 500
    // chars followed by "…(100 more)".
    private fun truncate(text: String?, limit: Int = 500): String {
        if (text == null) return ""
        if (text.length <= limit) return text
        return text.substring(0, limit) + "…(${text.length - limit} more)"
    }

    private fun applyAgentMode(mode: AgentMode) {
        agentMode = mode
        PluginSettingsState.getInstance().preferredAgentMode = mode.name
        // The mode is saved as the global preference before listeners run. New chats therefore
        // start from the last chosen mode.
        onMetaChanged(agentMode.name, selectedModelId, executionTarget.name, normalizedSelectedChatAgentKey())
        contextStatusBar.updateContextBadges()
        logDebug("mode set to ${mode.name}")
        metrics.collect(
                Metric.MetricID.CHAT_AGENT_MODE_CHANGED,
                mapOf(
                        Metric.MetricParams.MODE.key to mode.name,
                        Metric.MetricParams.CHAT_ID.key to chatIndex.toString(),
                ),
        )
        controlsToolbar.setAgentButtonText(mode.displayName)
        controlsToolbar.adjustForCurrentWidth()
    }

    private fun applyExecutionTarget(target: ExecutionTarget) {
        executionTarget = target
        PluginSettingsState.getInstance().preferredExecutionTarget = target.name
        // A worktree target cannot run in CHAT mode. The mode is switched to AGENT_CONFIRM and
        // persisted here. It does not go through applyAgentMode, so no mode-change metric is sent
        // for this switch.
        if (executionTarget == ExecutionTarget.WORKTREE && agentMode == AgentMode.CHAT) {
            agentMode = AgentMode.AGENT_CONFIRM
            PluginSettingsState.getInstance().preferredAgentMode = agentMode.name
            controlsToolbar.setAgentButtonText(agentMode.displayName)
        }
        // This runs after the possible mode switch, so listeners receive the final mode together
        // with the new target.
        onMetaChanged(agentMode.name, selectedModelId, executionTarget.name, normalizedSelectedChatAgentKey())
        contextStatusBar.updateContextBadges()
        controlsToolbar.setExecutionButtonText(target.displayName)
        logDebug("execution target set to ${target.name}")
        controlsToolbar.adjustForCurrentWidth()
    }

    private fun applySelectedChatAgent(key: String) {
        val settings = PluginSettingsState.getInstance()
        // The key is normalized against settings first. Both the session field and the saved
        // preference hold the normalized form, not the raw argument.
        selectedChatAgentKey = AcpRegistrySupport.normalizeSelectedAgentKey(settings, key)
        settings.preferredChatAgent = selectedChatAgentKey
        val selectedOption = currentSelectedChatAgentOption()
        controlsToolbar.setSelectedChatAgentButton(selectedOption)
        // Route-scoped controls depend on the new key, so they are refreshed before listeners and
        // badges are notified.
        updateRouteScopedControls()
        onMetaChanged(agentMode.name, selectedModelId, executionTarget.name, normalizedSelectedChatAgentKey())
        contextStatusBar.updateContextBadges()
        logDebug("chat agent set to ${selectedOption.key}")
        controlsToolbar.adjustForCurrentWidth()
    }

    // The model is also saved as the global default. The provider metric is "" when the catalog
    // entry has no provider.
    fun setModel(modelId: String) {
        selectedModelId = modelId
        PluginSettingsState.getInstance().koogModelId = modelId
        onMetaChanged(agentMode.name, selectedModelId, executionTarget.name, normalizedSelectedChatAgentKey())
        contextStatusBar.updateContextBadges()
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

    private fun currentChatAgentOptions(): List<ChatAgentOption> {
        return AcpRegistrySupport.selectorOptions(PluginSettingsState.getInstance())
    }

    private fun currentSelectedChatAgentOption(): ChatAgentOption {
        return AcpRegistrySupport.selectedOption(PluginSettingsState.getInstance(), normalizedSelectedChatAgentKey())
    }

    // "__default__" is the key of the bundled route. Every other key names an ACP agent.
    private fun isBundledRouteSelected(): Boolean {
        return normalizedSelectedChatAgentKey() == "__default__"
    }

    private fun updateRouteScopedControls() {
        val bundledRouteSelected = isBundledRouteSelected()
        // Model and reasoning selectors only drive the bundled route. For other agents they stay
        // visible but disabled, and their options come from the ACP snapshot instead.
        modelSelector?.isEnabled = bundledRouteSelected
        modelSelector?.comboButton?.isEnabled = bundledRouteSelected
        reasoningSelector?.isEnabled = bundledRouteSelected

        // On the bundled route no ACP controls apply. The pending load is cancelled and the
        // snapshot cleared so controls from a previous agent are not rendered again.
        if (bundledRouteSelected) {
            acpControlsJob?.cancel()
            acpControlsSnapshot = null
            renderRouteInputControls()
            controlsToolbar.refreshAgentModeVisibility()
            controlsToolbar.refreshAgentModeButton()
            controlsToolbar.adjustForCurrentWidth()
            return
        }

        // The toolbar is refreshed right away with whatever snapshot is held. The async load below
        // renders again when its result arrives.
        renderRouteInputControls()
        controlsToolbar.refreshAgentModeVisibility()
        controlsToolbar.refreshAgentModeButton()
        controlsToolbar.adjustForCurrentWidth()
        refreshAcpRouteControls()
    }

    private fun refreshAcpRouteControls() {
        val agentKey = normalizedSelectedChatAgentKey()
        // The bundled route has no ACP session controls to load. The current snapshot is left
        // untouched.
        if (agentKey == "__default__") return
        // The id is bumped before the old job is cancelled. Any callback from an earlier load then
        // fails the id check in the callback, even if it still runs after cancellation.
        acpControlsRequestId += 1
        val requestId = acpControlsRequestId
        acpControlsJob?.cancel()
        acpControlsJob = project.service<AcpClientService>().loadSessionControls(
                agentKey,
                worktreeRootOverride?.toString(),
        ) { snapshot, error ->
            // Results of a superseded request are dropped.
            if (requestId != acpControlsRequestId) return@loadSessionControls
            acpControlsSnapshot = snapshot
            renderRouteInputControls()
            controlsToolbar.refreshAgentModeVisibility()
            controlsToolbar.refreshAgentModeButton()
            if (error != null) {
                logDebug("failed to load ACP session controls: ${error.message ?: error::class.simpleName}")
            }
            controlsToolbar.adjustForCurrentWidth()
        }
    }
}
