/*
 * Provides a settings page for editing a list of agent client protocol launch configurations, each
 * shown with its name, command and icon. The page edits copies held in a list model, and stored
 * settings change only when apply writes them back. A toolbar around the list opens a modal dialog
 * to add or edit one entry at a time, and remove drops the selected entry. After apply, reset
 * reloads the model from settings, so isModified compares the model's copies with the stored list.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpRegistryIconCache
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.DefaultListCellRenderer
import javax.swing.ListSelectionModel

class AgentsConfigurable : BaseCod3Configurable("cod3.settings.agents", MyBundle.message("settings.agents.displayName")) {
    /**
     * Assigned only in createComponent, so isModified, apply and reset would throw for an
     * uninitialized lateinit property if they ran before it.
     */
    private lateinit var acpAgentsModel: CollectionListModel<PluginSettingsState.AcpAgentConfig>
    private lateinit var acpAgentsPanel: JComponent

    override fun createComponent(): JComponent {
        // Called here and in reset before settings.acpAgents is read, so both paths load the list
        // the same way.
        settings.ensureAcpAgentsMigrated()
        // Each entry is copied so dialog edits in the page stay apart from settings.acpAgents
        // until apply.
        acpAgentsModel = CollectionListModel(settings.acpAgents.map { it.copy() })

        val acpAgentsList = JBList(acpAgentsModel).apply {
            visibleRowCount = 8
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>?,
                    value: Any?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean
                ): Component {
                    val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                    val config = value as PluginSettingsState.AcpAgentConfig
                    // A blank name falls back to the bundle's default label, so an entry with name
                    // "" and command "agent --acp" renders as that label, a dash, then "agent
                    // --acp".
                    val label = config.name.ifBlank { MyBundle.message("settings.tools.default.acpAgent") }
                    component.text = "$label — ${config.command}"
                    component.icon = AcpRegistryIconCache.iconForUrl(config.iconUrl)
                    return component
                }
            }
        }

        // Add appends the dialog result to the model, and edit replaces the entry at the same
        // index, so list order is kept across edits.
        acpAgentsPanel = ToolbarDecorator.createDecorator(acpAgentsList)
            .setAddAction {
                val dialog = AcpAgentDialog()
                if (dialog.showAndGet()) {
                    acpAgentsModel.add(dialog.config)
                }
            }
            .setEditAction {
                // selectedIndex is -1 when nothing is selected, and the guard makes edit do
                // nothing then.
                val idx = acpAgentsList.selectedIndex
                if (idx >= 0) {
                    val current = acpAgentsModel.getElementAt(idx)
                    val dialog = AcpAgentDialog(current)
                    if (dialog.showAndGet()) {
                        acpAgentsModel.setElementAt(dialog.config, idx)
                    }
                }
            }
            .setRemoveAction {
                val idx = acpAgentsList.selectedIndex
                // Remove uses the same guard, so it does nothing without a selection.
                if (idx >= 0) acpAgentsModel.remove(idx)
            }
            .createPanel()
            .apply { preferredSize = Dimension(400, 220) }

        return panel {
            group(MyBundle.message("settings.tools.group.agentClientProtocol")) {
                row {
                    cell(acpAgentsPanel).align(AlignX.FILL)
                }
            }
        }
    }

    /**
     * List equality compares the entries pairwise with equals, so a reorder, add, remove or any
     * changed field marks the page modified.
     */
    override fun isModified(): Boolean = currentAcpAgents() != settings.acpAgents

    override fun apply() {
        // The copied list becomes the stored list, so later model edits cannot reach it.
        settings.acpAgents = currentAcpAgents().toMutableList()
        settings.syncLegacyAcpSettings()
        // The sync gives new agents their ids; the list is reloaded so it holds them too and the
        // page is not left modified.
        reset()
        // No metric is sent when metricService returns null, and the reported count is the
        // reloaded list's size.
        metricService()?.collect(
            Metric.MetricID.SETTINGS_TOOLS_APPLY,
            mapOf(
                Metric.MetricParams.SECTION.key to "agents",
                Metric.MetricParams.COUNT.key to acpAgentsModel.items.size.toString()
            )
        )
    }

    override fun reset() {
        settings.ensureAcpAgentsMigrated()
        // Clears the model and refills it with fresh copies, dropping unapplied edits.
        acpAgentsModel.removeAll()
        settings.acpAgents.forEach { acpAgentsModel.add(it.copy()) }
    }

    /**
     * Fresh copies keep callers from sharing objects with the model.
     */
    private fun currentAcpAgents(): List<PluginSettingsState.AcpAgentConfig> =
        acpAgentsModel.items.map { it.copy() }

    private class AcpAgentDialog(
        private val initial: PluginSettingsState.AcpAgentConfig? = null
    ) : DialogWrapper(true) {

        /**
         * Each field starts from the edited entry, or empty when adding.
         */
        private val nameField = JBTextField(initial?.name.orEmpty(), 30)
        private val commandField = JBTextField(initial?.command.orEmpty(), 30)
        private val workingDirField = JBTextField(initial?.workingDirectory.orEmpty(), 30)
        private val sessionRootField = JBTextField(initial?.sessionRoot.orEmpty(), 30)
        private val envArea = JBTextArea(initial?.env.orEmpty(), 5, 30)

        init {
            // A null initial means the dialog adds an entry, which picks the title.
            title = if (initial == null) {
                MyBundle.message("settings.tools.acpDialog.title.add")
            } else {
                MyBundle.message("settings.tools.acpDialog.title.edit")
            }
            // DialogWrapper builds its content only when init() runs, so the title is set first.
            init()
        }

        override fun createCenterPanel(): JComponent = panel {
            row(MyBundle.message("settings.tools.row.name")) { cell(nameField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.command")) { cell(commandField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.workingDirectoryOptional")) { cell(workingDirField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.sessionRootOptional")) { cell(sessionRootField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.environmentPerLine")) { cell(JBScrollPane(envArea)).align(AlignX.FILL) }
        }

        /**
         * Trimming rejects names or commands made only of whitespace, and returning null lets the
         * dialog accept.
         */
        override fun doValidate(): ValidationInfo? {
            if (nameField.text.trim().isEmpty()) return ValidationInfo(
                MyBundle.message("settings.tools.validation.nameBlank"),
                nameField
            )
            if (commandField.text.trim().isEmpty()) return ValidationInfo(
                MyBundle.message("settings.tools.validation.commandBlank"),
                commandField
            )
            return null
        }

        /**
         * Rebuilt from the trimmed fields on each read, so it reflects the text at the moment the
         * caller reads it after OK. The id, registryId and iconUrl have no fields here and are
         * copied from the edited entry, and a new entry starts with an empty id.
         */
        val config: PluginSettingsState.AcpAgentConfig
            get() = PluginSettingsState.AcpAgentConfig(
                id = initial?.id ?: "",
                name = nameField.text.trim(),
                command = commandField.text.trim(),
                workingDirectory = workingDirField.text.trim(),
                sessionRoot = sessionRootField.text.trim(),
                env = envArea.text.trim(),
                registryId = initial?.registryId.orEmpty(),
                iconUrl = initial?.iconUrl.orEmpty()
            )
    }
}
