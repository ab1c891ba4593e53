/*
 * Lets the user edit the list of external MCP server entries stored in plugin settings from a
 * settings page. createComponent must run first: it migrates the stored entries, copies them into
 * a list model, and wraps the list in a toolbar whose add and edit actions open a modal dialog.
 * isModified compares copies of the model with the stored list. apply writes the copies back and
 * invalidates the ACP session of every open project, and reset reloads fresh copies. Stored
 * objects are never handed to the list, so edits stay local until apply.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.ui.Icons
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionListModel
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel

import java.awt.Component
import java.awt.Dimension

import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList

/**
 * Configures external Model Context Protocol servers.
 */
class ToolsMcpConfigurable : BaseCod3Configurable("cod3.settings.tools", MyBundle.message("settings.tools.displayName")) {

    /**
     * Holds working copies of the server entries; it is lateinit, so isModified, apply and reset
     * depend on createComponent having run.
     */
    private lateinit var mcpServersModel: CollectionListModel<PluginSettingsState.McpServerConfig>
    private lateinit var mcpServersPanel: JComponent

    override fun createComponent(): JComponent {
        val settings = this.settings
        settings.ensureMcpServersMigrated()

        // Copies each entry so the list model never shares objects with the stored settings.
        val servers = settings.mcpServers.map { it.copy() }
        mcpServersModel = CollectionListModel(servers)

        val list = JBList(mcpServersModel).apply {
            visibleRowCount = 6
            selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
            cellRenderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>,
                    value: Any?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean,
                ): Component {
                    val label = super.getListCellRendererComponent(
                        list,
                        value,
                        index,
                        isSelected,
                        cellHasFocus,
                    ) as JLabel
                    // The cast assumes the model holds only McpServerConfig items. A blank name
                    // falls back to the bundled default label, so a name of "" with command "npx
                    // srv" renders as that label followed by " — npx srv".
                    val server = value as PluginSettingsState.McpServerConfig
                    val displayName = server.name.ifBlank { MyBundle.message("settings.tools.default.mcpServer") }
                    label.text = "$displayName — ${server.command}"
                    label.icon = Icons.MCP
                    return label
                }
            }
        }

        val decorator = ToolbarDecorator.createDecorator(list)
            .setAddAction {
                val dialog = McpServerDialog()
                // showAndGet returns true only when the user presses OK, which the dialog allows
                // only after doValidate returns null.
                if (dialog.showAndGet()) {
                    mcpServersModel.add(dialog.config)
                }
            }
            .setEditAction {
                // selectedIndex is -1 when nothing is selected, and the guard then ignores the
                // action.
                val index = list.selectedIndex
                if (index >= 0) {
                    val dialog = McpServerDialog(mcpServersModel.getElementAt(index))
                    if (dialog.showAndGet()) {
                        // Replaces the element with the new object built by the dialog rather than
                        // changing the existing copy.
                        mcpServersModel.setElementAt(dialog.config, index)
                    }
                }
            }
            .setRemoveAction {
                val index = list.selectedIndex
                if (index >= 0) {
                    mcpServersModel.remove(index)
                }
            }
            .createPanel()

        decorator.preferredSize = Dimension(400, 180)
        mcpServersPanel = decorator

        return panel {
            group(MyBundle.message("settings.tools.group.mcpServers")) {
                row {
                    cell(mcpServersPanel).align(AlignX.FILL)
                }
                row {
                    label(MyBundle.message("settings.tools.comment.acpCompatibility"))
                        .applyToComponent {
                            foreground = JBColor.namedColor("Label.infoForeground", JBColor.GRAY)
                        }
                }
            }
        }
    }

    override fun isModified(): Boolean {
        val settings = this.settings
        // List equality compares elements in order using their equals, so reordering entries or
        // changing any single field counts as a modification.
        return currentMcpServers() != settings.mcpServers
    }

    override fun apply() {
        val settings = this.settings
        // Stores a fresh mutable list of copies, so later edits in the model do not reach the
        // saved settings.
        settings.mcpServers = currentMcpServers().toMutableList()
        // Every open project's AcpClientService session is invalidated, so no open project keeps a
        // session built with the old server list.
        ProjectManager.getInstance().openProjects.forEach { openProject ->
            openProject.service<AcpClientService>().invalidateSession()
        }
        // When metricService() returns null, no metric is sent. COUNT is the model size as a
        // string, for example "3" for three servers.
        metricService()?.collect(
            Metric.MetricID.SETTINGS_TOOLS_APPLY,
            mapOf(
                Metric.MetricParams.SECTION.key to "mcp",
                Metric.MetricParams.COUNT.key to mcpServersModel.items.size.toString(),
            ),
        )
    }

    override fun reset() {
        // Clears the model and re-adds copies of the stored entries, which discards any edits that
        // were not applied.
        mcpServersModel.removeAll()
        settings.mcpServers.forEach { mcpServersModel.add(it.copy()) }
    }

    private fun currentMcpServers(): List<PluginSettingsState.McpServerConfig> =
        mcpServersModel.items.map { it.copy() }

    /**
     * A null initial value opens the dialog in add mode with empty fields. A non-null value opens
     * it in edit mode with the fields pre-filled.
     */
    private class McpServerDialog(
        initial: PluginSettingsState.McpServerConfig? = null,
    ) : DialogWrapper(true) {
        private val nameField = JBTextField(initial?.name.orEmpty(), 30)
        private val commandField = JBTextField(initial?.command.orEmpty(), 30)
        private val workingDirField = JBTextField(initial?.workingDirectory.orEmpty(), 30)
        private val envArea = JBTextArea(initial?.env.orEmpty(), 5, 30)

        init {
            title = if (initial == null) {
                MyBundle.message("settings.tools.mcpDialog.title.add")
            } else {
                MyBundle.message("settings.tools.mcpDialog.title.edit")
            }
            // DialogWrapper.init() builds the content through createCenterPanel. It runs after the
            // property initializers, so the fields already exist and the title is already set.
            init()
        }

        override fun createCenterPanel(): JComponent = panel {
            row(MyBundle.message("settings.tools.row.name")) { cell(nameField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.command")) { cell(commandField).align(AlignX.FILL) }
            row(MyBundle.message("settings.tools.row.workingDirectoryOptional")) {
                cell(workingDirField).align(AlignX.FILL)
            }
            row(MyBundle.message("settings.tools.row.environmentPerLine")) {
                cell(JBScrollPane(envArea)).align(AlignX.FILL)
            }
        }

        /**
         * A value made only of whitespace counts as blank. The name is checked before the command,
         * so only the first failing field is flagged.
         */
        override fun doValidate(): ValidationInfo? {
            if (nameField.text.trim().isEmpty()) {
                return ValidationInfo(MyBundle.message("settings.tools.validation.nameBlank"), nameField)
            }
            if (commandField.text.trim().isEmpty()) {
                return ValidationInfo(MyBundle.message("settings.tools.validation.commandBlank"), commandField)
            }
            return null
        }

        /**
         * Builds a new config on every read from the trimmed text of all four fields; the working
         * directory and env may end up empty.
         */
        val config: PluginSettingsState.McpServerConfig
            get() = PluginSettingsState.McpServerConfig(
                name = nameField.text.trim(),
                command = commandField.text.trim(),
                env = envArea.text.trim(),
                workingDirectory = workingDirField.text.trim(),
            )
    }
}
