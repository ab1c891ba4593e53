/*
 * Wires one chat tab's helpers back to the controller and manages two pieces of async state: ACP
 * session-control results and the single streaming job. The companion functions take the
 * controller as an explicit parameter, and most of them forward straight to one controller method
 * or field. An ACP result is applied on the Swing thread only when its request id still matches
 * acpControlsRequestId. attachStreamingJob records the running turn in activeJob. When that job
 * finishes, the completion handler closes the change batch and restores the input only if no newer
 * turn has taken its place.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.acp.OpenCodeCustomProvider
import com.github.sollerex.cod3.koog.koogAgentService
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.AgentStreamUiState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.QueuedMessage
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.addCaretContextAttachmentIfAny
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job

class ChatController(
    private val project: Project,
    private val chatIndex: Int,
) {
    /**
     * One logger per class rather than per tab; contentManagerDelegateLambda01 writes streaming
     * failure warnings here.
     */
    private val logger: Logger = Logger.getInstance(ChatController::class.java)
    /**
     * Set or cleared only through contentManagerDelegateLambda010; null means no flow panel is
     * attached.
     */
    private var agentFlowPanel: AgentFlowPanel? = null
    /**
     * Replaced through contentManagerDelegateLambda012; null when no workflow history is active.
     */
    private var activeWorkflowHistory: AgentWorkflowHistory? = null
    /**
     * This is lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var scroll: JScrollPane
    /**
     * Stays null until a current, error-free ACP result arrives; a failed result never overwrites
     * it.
     */
    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    /**
     * Holds the id of the latest ACP controls request; only a result carrying this id is applied.
     */
    private var acpControlsRequestId: Long = 0
    /**
     * This is lateinit; refreshAcpRouteControlsLambda1 checks isInitialized before reading it, and
     * slashCommandHandlerDelegateLambda04 adds attachments through it.
     */
    private lateinit var referencePopupProvider: ReferencePopupProvider
    /**
     * Null when no turn is streaming; at most one job is tracked per controller.
     */
    private var activeJob: Job? = null
    /**
     * The project service is fetched once at construction; every finished streaming job calls
     * endBatch(chatIndex) on it.
     */
    private val changeTracker: AgentChangeTracker = project.getService(AgentChangeTracker::class.java)

    companion object {
        // The body is empty, so calling it with the four strings has no effect.
        private fun initLambda0(first: String, second: String, third: String, fourth: String) {}
        // The body is empty, so the message is discarded.
        private fun initLambda2(message: String) {}

        // The Boolean from sendMessageInternal is returned unchanged to the caller.
        private fun queueManagerDelegateLambda00(c: ChatController, qm: QueuedMessage): Boolean {
            // Queued messages are sent with their stored attachments and auto-context flag, and
            // without clearing the input field.
            return c.sendMessageInternal(qm.text, qm.attachments, qm.includeAutoContext, clearInput = false)
        }
        private fun queueManagerDelegateLambda03(c: ChatController, msg: String) { c.logDebug(msg) }
        // Returns the Path produced by configureOpenCodeFromOnboarding unchanged; the provider and
        // credential strings pass straight through.
        private fun onboardingPanelManagerDelegateLambda09(c: ChatController, provider: OpenCodeCustomProvider, cloudRuApiKey: String, yandexApiKey: String, yandexFolderId: String): Path = c.configureOpenCodeFromOnboarding(provider, cloudRuApiKey, yandexApiKey, yandexFolderId)
        private fun contentManagerDelegateLambda00(c: ChatController, msg: String) { c.logDebug(msg) }
        // A streaming failure is both logged with its tag and shown to the user as a bubble.
        private fun contentManagerDelegateLambda01(c: ChatController, tag: String, throwable: Throwable) { c.logger.warn("[$tag] streaming failed", throwable); c.showStreamFailureBubble(tag, throwable) }
        // Unlike messageDispatcherDelegateLambda16, this one also passes the assistant preview
        // text, which may be null.
        private fun contentManagerDelegateLambda04(c: ChatController, pendingText: String, assistantPreviewText: String?) { c.contextStatusBar.updateBudgetIndicator(pendingText, assistantPreviewText) }
        // contextStatusBarDelegateLambda010 writes the same field, so whichever runs last sets the
        // count.
        private fun contentManagerDelegateLambda05(c: ChatController, v: Int) { c.streamingAssistantTokens = v }
        private fun contentManagerDelegateLambda06(c: ChatController, v: Boolean) { c.lastAssistantHadPlan = v }
        private fun contentManagerDelegateLambda010(c: ChatController, panel: AgentFlowPanel?) { c.agentFlowPanel = panel }
        private fun contentManagerDelegateLambda012(c: ChatController, history: AgentWorkflowHistory?) { c.activeWorkflowHistory = history }
        private fun messageDispatcherDelegateLambda10(c: ChatController, generated: Boolean) { c.titleGenerated = generated }
        // Both this and controlsToolbarDelegateLambda09 route mode changes through applyAgentMode,
        // so the dispatcher and the toolbar apply the same logic.
        private fun messageDispatcherDelegateLambda11(c: ChatController, mode: AgentMode) { c.applyAgentMode(mode) }
        // Adds any caret context to the given attachment list and reports through logDebug.
        private fun messageDispatcherDelegateLambda15(c: ChatController, attachments: List<ChatAttachment>) { addCaretContextAttachmentIfAny(c.project, attachments, c::logDebug) }
        private fun messageDispatcherDelegateLambda16(c: ChatController, pendingText: String) { c.contextStatusBar.updateBudgetIndicator(pendingText) }
        // The ACP route keeps the override command and workspace; the Koog chat route below takes
        // only text and attachments.
        private fun messageDispatcherDelegateLambda18(c: ChatController,
            text: String, attachments: List<ChatAttachment>, overrideCmd: String?, workspace: Path?,
        ) { c.sendMessageViaAcp(text, attachments, overrideCmd, workspace) }
        private fun messageDispatcherDelegateLambda19(c: ChatController, text: String, attachments: List<ChatAttachment>) {
            c.sendMessageViaKoogChat(text, attachments) }
        // The workspace is passed as workspaceRootOverride; the slash-command agent path below
        // omits it and uses the default.
        private fun messageDispatcherDelegateLambda20(c: ChatController,
            text: String, attachments: List<ChatAttachment>, ws: Path?
        ) { c.sendMessageViaKoogAgent(text, attachments, workspaceRootOverride = ws) }
        private fun messageDispatcherDelegateLambda21(c: ChatController, msg: String) { c.logDebug(msg) }
        private fun controlsToolbarDelegateLambda07(c: ChatController, target: ExecutionTarget) { c.applyExecutionTarget(target) }
        private fun controlsToolbarDelegateLambda08(c: ChatController, key: String) { c.applySelectedChatAgent(key) }
        private fun controlsToolbarDelegateLambda09(c: ChatController, mode: AgentMode) { c.applyAgentMode(mode) }
        private fun controlsToolbarDelegateLambda012(c: ChatController, selectedValue: String) { c.applyAcpApprovalPresetSelection(selectedValue) }
        // Writes the application-wide setting, so the change affects every chat, not only this
        // one.
        private fun controlsToolbarDelegateLambda013(v: Int) { PluginSettingsState.getInstance().maxToolIterations = v }
        // The flag is set before the metric is sent. For example, enabling it in chat 2 records
        // VALUE "true" and CHAT_ID "2".
        private fun inputBarBuilderDelegateLambda01(c: ChatController, enabled: Boolean) { c.autoContextEnabled = enabled; c.metrics.collect(
            Metric.MetricID.CHAT_AUTO_CONTEXT_TOGGLED, mapOf(Metric.MetricParams.VALUE.key to enabled.toString(), Metric.MetricParams.CHAT_ID.key to c.chatIndex.toString()),
        ) }
        // Goes through the controller's own updateBudgetIndicator rather than calling
        // contextStatusBar directly as messageDispatcherDelegateLambda16 does.
        private fun inputBarBuilderDelegateLambda02(c: ChatController, pendingText: String) { c.updateBudgetIndicator(pendingText) }
        private fun contextStatusBarDelegateLambda010(c: ChatController, v: Int) { c.streamingAssistantTokens = v }
        // Returns whatever createChangeBar builds from the given panel.
        private fun contextStatusBarDelegateLambda012(c: ChatController, panel: JPanel): JComponent = c.changeSummaryPanelManager.createChangeBar(panel)
        // The component is placed ahead of the existing change-summary action controls.
        private fun inputSurfaceRendererDelegateLambda01(c: ChatController, component: JComponent) { c.changeSummaryPanelManager.prependActionControl(component) }
        private fun toolApprovalHandlerDelegateLambda01(c: ChatController, msg: String) { c.logDebug(msg) }
        // Forwards title, content and the optional path to the popup provider as one attachment.
        private fun slashCommandHandlerDelegateLambda04(c: ChatController, title: String, content: String, additionPath: String?) { c.referencePopupProvider.addAttachment(title, content, additionPath) }
        private fun slashCommandHandlerDelegateLambda07(c: ChatController,
            text: String, attachments: List<ChatAttachment>,
        ) { c.sendMessageViaKoogAgent(text, attachments) }
        private fun slashCommandHandlerDelegateLambda08(c: ChatController,
            skillName: String, args: String, displayText: String,
        ) { c.sendMessageViaKoogSkill(skillName, args, displayText) }
        private fun slashCommandHandlerDelegateLambda09(c: ChatController,
            subagentName: String, task: String,
        ) { c.sendMessageViaKoogSubagent(subagentName, task) }

        // requestId is the value captured when the load started. The whole body is posted to the
        // Swing event thread, so the id check and every UI update run there, whatever thread
        // delivers the callback.
        private fun refreshAcpRouteControlsLambda1(
            requestId: Long,
            controller: ChatController,
            snapshot: AcpSessionControlsSnapshot?,
            error: Throwable?,
        ) {
            // The id is compared inside the posted task, so a request started after the callback
            // but before this task runs still supersedes it.
            SwingUtilities.invokeLater {
                // A newer request supersedes this result.
                if (requestId != controller.acpControlsRequestId) return@invokeLater
                // On failure the previous snapshot and controls are left untouched; the error is
                // only logged.
                if (error != null) {
                    controller.logDebug("ACP controls unavailable: ${error.message ?: error.javaClass.simpleName}")
                    return@invokeLater
                }
                // A null snapshot without an error is stored as is.
                controller.acpControlsSnapshot = snapshot
                // Input controls are rendered first, then the mode button is refreshed, and the
                // width pass runs last so it measures the updated controls.
                controller.renderRouteInputControls()
                controller.controlsToolbar.refreshAgentModeVisibility()
                controller.controlsToolbar.refreshAgentModeButton()
                controller.controlsToolbar.adjustForCurrentWidth()
                // The ACP refresh can complete before the input bar has created
                // referencePopupProvider, so the budget update is skipped then.
                if (!controller::referencePopupProvider.isInitialized) return@invokeLater
                // The unsent editor text feeds the budget estimate, so the indicator reflects what
                // the user is typing.
                val pendingText = controller.referencePopupProvider.editorTextField.text
                controller.contextStatusBar.updateBudgetIndicator(pendingText)
            }
        }
    }

    /**
     * Replaces the active job reference; it does not cancel any previous job.
     */
    private fun attachStreamingJob(job: Job) {
        activeJob = job
        // invokeOnCompletion can run on any thread, so all cleanup hops to the IDE event thread
        // before touching activeJob or Swing state.
        job.invokeOnCompletion {
            ApplicationManager.getApplication().invokeLater {
                // Only the job still registered clears activeJob; a job cancelled by a newer turn
                // finishes later and must not clear its successor.
                if (activeJob == job) {
                    activeJob = null
                    // Metrics state is reset only for the job that was still current.
                    streamingUiManager.resetMetricsRequest()
                }
                // Runs for every finished job, matching the startBatch in prepareStreamingSession,
                // whether or not a newer turn has begun.
                changeTracker.endBatch(chatIndex)
                // Restore input only if no newer turn has started.
                if (activeJob == null) {
                    // For example, if turn A is replaced by turn B, A's completion still ends its
                    // batch but leaves the input disabled; B's completion clears activeJob and
                    // re-enables it.
                    streamingUiManager.stopThinkingIndicator()
                    streamingUiManager.showSendButton()
                    streamingUiManager.setInputEnabled(true)
                    // The service may be null; the check below treats that as false.
                    val cs = changeSummaryPanelManager.changeSummaryService
                    // A missing change summary service counts as no pending changes, so the spacer
                    // stays hidden.
                    val hasChanges = cs?.hasPendingChanges == true
                    // The spacer is shown only when there are pending changes and hidden
                    // otherwise.
                    changeSummaryPanelManager.toggleSpacer(show = hasChanges)
                }
            }
        }
    }
}
