/*
 * Keeps the per-chat state, Swing references, running coroutine jobs and service handles for the
 * chat identified by chatIndex. It gets shared message and workflow maps keyed by chat index, plus
 * callbacks that report model, agent, target and mode changes, history updates and generated
 * titles. Grouped sub-states sit in one ChatControllerState, while the UI components are lateinit
 * and must be assigned before anything reads them. Each helper object is given the controller
 * itself, so helpers work through these shared fields.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.koog.PendingEditsService
import com.github.sollerex.cod3.toolWindow.chat.message.AutoContextProvider
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.render.ToolRenderer
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.service.ChatContextBudgetService
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.ui.ContextBudgetIndicator
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.Job
import java.awt.Color
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

// Holds the state and UI references for one chat session.
internal class ChatController(
    private val project: Project,
    private val chatIndex: Int,
    private val messages: MutableMap<Int, MutableList<ChatMessage>>,
    private val agentWorkflows: MutableMap<Int, MutableList<AgentWorkflowHistory>>,
    private val logger: Logger,
    private val initialAgentMode: String?,
    private val initialExecutionTarget: String?,
    private val initialSelectedChatAgent: String?,
    private val initialModelId: String?,
    private val onMetaChanged: (modelId: String, selectedChatAgent: String, executionTarget: String, agentMode: String) -> Unit,
    private val onHistoryChanged: () -> Unit,
    private val onTitleGenerated: (String) -> Unit,
) {
    /**
     * Nine separate sub-state objects, one per concern, each created fresh with default arguments,
     * so controllers for different chats never share state through this field.
     */
    private val sessionState = ChatControllerState(
        composer = ChatComposerState(),
        chatAgent = ChatAgentState(),
        model = ChatModelState(),
        controlsToolbar = ChatControlsToolbarState(),
        run = ChatRunState(),
        execution = ChatExecutionState(),
        input = ChatInputState(),
        approvalsAndQueue = ChatApprovalsAndQueueState(),
        context = ChatContextState(),
    )
    /**
     * Public and nullable, so they stay null until another class assigns a panel or an active
     * workflow.
     */
    var agentFlowPanel: AgentFlowPanel? = null
    var activeWorkflowHistory: AgentWorkflowHistory? = null
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException, so the scroll pane, overlay, button, container and
     * budget indicator must be set before the helpers run.
     */
    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var scroll: JScrollPane
    private lateinit var scrollOverlayPanel: JPanel
    private lateinit var scrollDownButton: JButton
    private lateinit var budgetIndicator: ContextBudgetIndicator
    var modelSelector: ModelComboBox? = null
    var reasoningSelector: JComponent? = null
    var routeControlsPanel: JPanel? = null
    /**
     * The ACP controls snapshot, its loading job and its request counter start as null, null and
     * zero.
     */
    var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    var acpControlsJob: Job? = null
    var acpControlsRequestId: Long = 0L
    private lateinit var toolRenderer: ToolRenderer
    private lateinit var referencePopupProvider: ReferencePopupProvider
    /**
     * Starts as null; it holds whatever coroutine Job is later assigned for this chat.
     */
    var activeJob: Job? = null
    /**
     * The auth bubble and its stored message are both null until set.
     */
    var acpAuthMessageBubble: JPanel? = null
    var acpAuthPersistedMessage: String? = null
    /**
     * These three are built eagerly from the project when the controller is constructed, one set
     * per chat controller.
     */
    private val autoContextProvider = AutoContextProvider(project)
    private val contextBudgetService = ChatContextBudgetService(project)
    private val ne0DeviceAuthService = Ne0DeviceAuthService()
    /**
     * Looked up once at construction from the project's service container, so this controller uses
     * the same tracker and pending-edits instances as other code in the same project.
     */
    private val changeTracker = project.getService(AgentChangeTracker::class.java)
    private val pendingEditsService = project.getService(PendingEditsService::class.java)
    private val gson = Gson()
    /**
     * Read once at construction, so a later theme change does not update this color.
     */
    val inputBackground: Color = UIUtil.getTextFieldBackground()

    // Helpers are created on first use, after the UI fields above are set up.
    private val queueManager by lazy { QueueManager(this) }
    /**
     * Kotlin's default lazy is synchronized, so each helper is built at most once even if several
     * threads reach it together.
     */
    private val changeSummaryPanelManager by lazy { ChangeSummaryPanelManager(this) }
    private val onboardingPanelManager by lazy { OnboardingPanelManager(this) }
    private val contentManager by lazy { ContentManager(this) }
    private val messageDispatcher by lazy { MessageDispatcher(this) }
    private val controlsToolbar by lazy { ControlsToolbar(this) }
    private val inputBarBuilder by lazy { InputBarBuilder(this) }
    private val contextStatusBar by lazy { ContextStatusBar(this) }
    private val inputSurfaceRenderer by lazy { InputSurfaceRenderer(this) }
    private val streamingUiManager by lazy { StreamingUiManager(this) }
    private val toolApprovalHandler by lazy { ToolApprovalHandler(this) }
    private val ne0GatePanelFactory by lazy { Ne0GatePanelFactory(this) }
    private val slashCommandHandler by lazy { SlashCommandHandler(this) }
}
