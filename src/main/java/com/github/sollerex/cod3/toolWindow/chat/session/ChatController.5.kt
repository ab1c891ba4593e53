package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.AcpRegistrySupport
import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.acp.AcpSessionSelectControl
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentModeOverrideOption
import com.github.sollerex.cod3.ui.components.combo.AcpSessionControlComboBox
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.util.Locale
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job

class ChatController(
    private val project: Project,
    private val chatIndex: Int,
    private val messages: MutableMap<Int, MutableList<ChatMessage>>,
    private val agentWorkflows: MutableMap<Int, MutableList<AgentWorkflowHistory>>,
) {
    private var modelSelector: ModelComboBox? = null
    private var reasoningSelector: JComponent? = null
    private var routeControlsPanel: JPanel? = null
    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null
    private var acpControlsJob: Job? = null

    private fun renderRouteInputControls() {
        val panel = routeControlsPanel ?: return
        // Clearing first keeps repeated renders from stacking duplicate controls.
        panel.removeAll()
        if (isBundledRouteSelected()) {
            modelSelector?.let { panel.add(it) }
            reasoningSelector?.let { panel.add(it) }
        } else {
            // The first approval or sandbox preset control is left out of the panel because it is
            // exposed separately through the approval preset accessors below. Every other config
            // option still gets its own combo box.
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
        // Swing needs a new layout and repaint after children are added or removed.
        panel.revalidate()
        panel.repaint()
    }

    private fun currentAcpApprovalPresetControl(): AcpSessionSelectControl? {
        // The bundled route has no ACP controls, so there is never an approval preset here.
        if (isBundledRouteSelected()) return null
        return acpControlsSnapshot?.configOptions?.firstOrNull(::isAcpApprovalPresetControl)
    }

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

    private fun applyAcpApprovalPresetSelection(selectedValue: String?) {
        val control = currentAcpApprovalPresetControl() ?: return
        applyAcpControlSelection(control, selectedValue)
    }

    // Heuristically recognizes the control that picks the agent's approval / sandbox preset.
    private fun isAcpApprovalPresetControl(control: AcpSessionSelectControl): Boolean {
        val metadata = buildString {
            append(control.id)
            append(' ')
            append(control.name)
            append(' ')
            append(control.description.orEmpty())
        }.lowercase(Locale.ROOT)
        // For example, an id of "approval_preset", or a name like "Approval mode", matches here.
        if ("approval" in metadata && ("preset" in metadata || "mode" in metadata)) {
            return true
        }
        if ("sandbox" in metadata) {
            return true
        }
        // This is a fallback for when the id, name and description give no hint. The options must
        // offer both a read-only and a full-access choice, in any of the listed spellings.
        val optionsHaystack = control.options.joinToString(" ") { approvalOptionText(it) }.lowercase(Locale.ROOT)
        return ("read only" in optionsHaystack || "read-only" in optionsHaystack || "readonly" in optionsHaystack) &&
            ("full access" in optionsHaystack || "full-access" in optionsHaystack || "danger-full-access" in optionsHaystack)
    }

    private fun createAcpControlComponent(control: AcpSessionSelectControl): JComponent {
        return AcpSessionControlComboBox(control) { option ->
            onAcpControlOptionPicked(control, option)
        }
    }

    private fun applyAcpControlSelection(control: AcpSessionSelectControl, selectedValue: String?) {
        // The default agent key means no explicit agent is selected, so there is nothing to apply.
        val selectedAgentOverride = normalizedSelectedChatAgentKey().takeIf { it != "__default__" } ?: return
        // Only the most recent selection request is kept running. Any earlier one still in flight
        // is cancelled before the new one starts.
        acpControlsJob?.cancel()
        acpControlsJob = project.service<AcpClientService>().applySessionControlSelection(
            control.kind,
            control.id,
            selectedValue,
            selectedAgentOverride,
            worktreeRootOverride?.toString(),
        ) { snapshot, error -> onAcpControlSelectionApplied(snapshot, error) }
    }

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

    private fun currentConversation(): MutableList<ChatMessage> =
        messages.getOrPut(chatIndex) { mutableListOf() }

    private fun currentWorkflows(): MutableList<AgentWorkflowHistory> =
        agentWorkflows.getOrPut(chatIndex) { mutableListOf() }

    private fun recordUserTurn(content: String, attachments: List<ChatAttachment>) {
        contentManager.recordUserTurn(content, attachments)
    }

    private fun recordAssistantTurn(content: String) {
        contentManager.recordAssistantTurn(content)
    }

    fun createPanel(): JComponent {
        val settings = PluginSettingsState.getInstance()
        val container = JPanel(BorderLayout())
        // The callback swaps the gate for the chat content on the Swing event thread and restores
        // the normal chat border.
        val gate = ne0GatePanelFactory.buildGatePanelIfNeeded(settings) {
            SwingUtilities.invokeLater {
                container.removeAll()
                container.border = JBUI.Borders.empty(8, 8, 0, 8)
                container.add(buildChatContent(), BorderLayout.CENTER)
                container.revalidate()
                container.repaint()
            }
        }
        // While the gate is shown, chat content is not built at all.
        if (gate != null) {
            container.border = JBUI.Borders.empty(16)
            container.add(gate, BorderLayout.CENTER)
            return container
        }
        container.border = JBUI.Borders.empty(8, 8, 0, 8)
        container.add(buildChatContent(), BorderLayout.CENTER)
        return container
    }
}
