/*
 * Runs one chat tab, keeping its mutable session fields in a ChatControllerState. Each
 * collaborator is created lazily on first use and handed the controller itself, so it reads and
 * changes state through the controller. refreshAcpRouteControls asynchronously loads session
 * controls for the selected ACP agent. A request counter makes sure only the newest reply updates
 * the stored snapshot and the toolbar.
 */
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
 * sessionMessages, sessionMetadata, the initial values, onDispose and onTitle have no val, so they
 * exist only during construction and can be read in initializers but not in methods.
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

    // Each controller owns its own ChatControllerState, so two tabs never share session fields.
    private val sessionState: ChatControllerState = ChatControllerState()

    // Passing this inside a lazy block hands the collaborator the controller only when the
    // property is first accessed.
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

    private fun refreshAcpRouteControls() {
        val agentKey = normalizedSelectedChatAgentKey()
        // The "__default__" key means no ACP agent is selected. The method returns without
        // changing the request id, the running job or the stored snapshot.
        if (agentKey == "__default__") return
        // The counter is bumped and captured before loading starts. For example, if calls get ids
        // 4 and 5 and the reply for 4 arrives after 5 started, its callback sees 4 != 5 and
        // returns.
        acpControlsRequestId += 1
        val requestId = acpControlsRequestId
        // The previous load is cancelled, and the id check in the callback still guards against
        // any reply from it.
        acpControlsJob?.cancel()
        // The worktree path is sent as a string, or null when this chat has no worktree override.
        acpControlsJob = project.service<AcpClientService>().loadSessionControls(
                agentKey,
                worktreeRootOverride?.toString(),
        ) { snapshot, error ->
            // Results of a superseded request are dropped.
            if (requestId != acpControlsRequestId) return@loadSessionControls
            // The snapshot is stored and rendered before the error is examined, so the controls
            // show whatever arrived along with the error.
            acpControlsSnapshot = snapshot
            renderRouteInputControls()
            controlsToolbar.refreshAgentModeVisibility()
            controlsToolbar.refreshAgentModeButton()
            if (error != null) {
                // A failed load is only written to the debug log. The UI still refreshes with the
                // received snapshot.
                logDebug("failed to load ACP session controls: ${error.message ?: error::class.simpleName}")
            }
            // Width is adjusted last, after visibility and button changes that can alter the
            // toolbar's content.
            controlsToolbar.adjustForCurrentWidth()
        }
    }
}
