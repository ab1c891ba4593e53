/*
 * Shows registry agents in a searchable single-selection list and hands the chosen one back
 * through selectedAgent. Each edit of the search field runs applyFilter, which rebuilds the list
 * model from the full agent list, selects the first match and enables OK only while a row is
 * selected. Every row is painted by one shared renderer panel, which is refilled per cell with
 * name, version, description, the install plan label for the current platform and an installed
 * marker. Icons come from a cache at a small size and are scaled up to fill a fixed box.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.MyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionListModel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.util.Locale
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * availableAgents is the unfiltered source for every search, while installedRegistryIds only
 * changes how rows are labelled, not which rows appear or can be picked.
 */
internal class AcpRegistryInstallDialog(
    project: Project,
    private val availableAgents: List<AcpRegistryAgent>,
    private val installedRegistryIds: Set<String>,
) : DialogWrapper(project, true) {
    private val searchField = JBTextField()
    private val listModel = CollectionListModel<AcpRegistryAgent>()
    private val agentList = JBList(listModel).apply {
        visibleRowCount = 12
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
        // Lets animated icons painted through the renderer refresh by repainting the whole list,
        // since a renderer component is not part of the live component tree.
        putClientProperty(AnimatedIcon.REFRESH_DELEGATE, Runnable { repaint() })
        cellRenderer = AgentCellRenderer(installedRegistryIds)
    }

    init {
        title = MyBundle.message("acp.registry.dialog.title")
        searchField.emptyText.text = MyBundle.message("acp.registry.search.empty")
        // All three document events refilter, so typing, deleting and pasting all keep the list
        // matched to the field text.
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = applyFilter()
            override fun removeUpdate(e: DocumentEvent) = applyFilter()
            override fun changedUpdate(e: DocumentEvent) = applyFilter()
        })
        agentList.addListSelectionListener {
            isOKActionEnabled = agentList.selectedValue != null
        }
        // Filling the list before init() builds the UI means the dialog opens with every agent
        // shown and the first one selected.
        applyFilter()
        init()
        // Repeated after init() so the OK state matches the initial selection once the dialog is
        // built.
        isOKActionEnabled = agentList.selectedValue != null
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                cell(searchField)
                    .align(AlignX.FILL)
            }
            row {
                val pane = JBScrollPane(agentList)
                pane.preferredSize = Dimension(560, 360)
                cell(pane)
                    .align(AlignX.FILL)
            }
        }
    }

    override fun getPreferredFocusedComponent(): JComponent = searchField

    /**
     * Returns null when the current filter matches nothing.
     */
    fun selectedAgent(): AcpRegistryAgent? = agentList.selectedValue

    private fun applyFilter() {
        // Example: "  Git " becomes "git", and a blank query keeps every agent.
        val query = searchField.text.trim().lowercase(Locale.getDefault())
        val filtered = availableAgents.filter { agent ->
            query.isBlank() ||
                "${agent.name}\n${agent.description}\n${agent.id}".lowercase(Locale.getDefault()).contains(query)
        }
        // The model is rebuilt wholesale, so any earlier selection is dropped and the first match
        // is selected instead; with no match the index is -1 and OK is disabled.
        listModel.removeAll()
        filtered.forEach(listModel::add)
        agentList.selectedIndex = if (filtered.isEmpty()) -1 else 0
        isOKActionEnabled = agentList.selectedValue != null
    }

    /**
     * One panel instance is reused for every row, so each call must reset every label, or text and
     * colours from the previously painted row would show through.
     */
    private class AgentCellRenderer(
        private val installedRegistryIds: Set<String>,
    ) : JPanel(BorderLayout()), ListCellRenderer<AcpRegistryAgent> {
        private val sourceIconSize = 16
        private val iconSize = 52
        /**
         * With a 52 box and 8 padding on each side the glyph target is 36.
         */
        private val iconOuterPadding = 8
        private val iconLabel = JLabel().apply {
            horizontalAlignment = SwingConstants.CENTER
            verticalAlignment = SwingConstants.CENTER
            // Scaled by JBUI so the fixed box keeps its size on HiDPI screens.
            val scaledIconSize = Dimension(JBUI.scale(iconSize), JBUI.scale(iconSize))
            preferredSize = scaledIconSize
            minimumSize = scaledIconSize
            maximumSize = scaledIconSize
            putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
        }
        private val nameLabel = JLabel().apply {
            font = font.deriveFont(font.style or Font.BOLD)
            alignmentX = Component.LEFT_ALIGNMENT
        }
        private val versionLabel = JLabel().apply {
            alignmentX = Component.LEFT_ALIGNMENT
            border = JBUI.Borders.emptyLeft(8)
        }
        private val descriptionLabel = JLabel().apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        private val installLabel = JLabel().apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        private val titleRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(nameLabel)
            add(versionLabel)
        }
        private val contentPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(titleRow)
            add(descriptionLabel)
            add(installLabel)
        }
        private val iconPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyRight(12)
            add(iconLabel, BorderLayout.NORTH)
        }

        init {
            isOpaque = true
            border = JBUI.Borders.empty(6, 8)
            add(iconPanel, BorderLayout.WEST)
            add(contentPanel, BorderLayout.CENTER)
        }

        override fun getListCellRendererComponent(
            list: JList<out AcpRegistryAgent>?,
            value: AcpRegistryAgent?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            // A null value returns the panel still holding the last row's content.
            if (value == null) {
                return this
            }

            // A null plan means the agent offers nothing for this platform, and the row shows the
            // unsupported label instead.
            val installPlan = value.resolveInstallPlan(AcpRegistrySupport.currentPlatformKey())
            val baseInstallLabel = installPlan?.label ?: MyBundle.message("acp.registry.install.unsupported")
            val installText = buildString {
                append(baseInstallLabel)
                if (value.id in installedRegistryIds) {
                    append(" · ")
                    append(MyBundle.message("acp.registry.installed"))
                }
            }

            // Falls back to the panel's own colours when no list is passed.
            val backgroundColor = if (isSelected) list?.selectionBackground ?: background else list?.background ?: background
            val foregroundColor = if (isSelected) list?.selectionForeground ?: foreground else list?.foreground ?: foreground
            // Unselected rows draw secondary text in a grey with separate light and dark theme
            // values; selected rows reuse the selection foreground so it stays readable.
            val secondary = if (isSelected) foregroundColor else JBColor(0x7A7E85, 0x8B949E)

            this.background = backgroundColor
            this.foreground = foregroundColor
            nameLabel.text = value.name
            // A blank version leaves the label empty; otherwise "1.2" shows as "v1.2".
            versionLabel.text = value.version.takeIf { it.isNotBlank() }?.let { "v$it" }.orEmpty()
            // Falls back to the repository when the description is blank.
            descriptionLabel.text = value.description.ifBlank { value.repository }
            installLabel.text = installText

            // Scale the small source icon up so its glyph fills the icon box minus padding
            val baseIcon = AcpRegistryIconCache.iconForUrl(value.icon, sourceIconSize)
            val targetGlyphSize = (iconSize - iconOuterPadding * 2).coerceAtLeast(1)
            // Example: target 36 over a 16-wide icon gives scale 2.25; coerceAtLeast(1) keeps a
            // zero-width icon from dividing by zero.
            val scale = targetGlyphSize.toFloat() / baseIcon.iconWidth.coerceAtLeast(1)
            // Scaling is skipped when the icon already has the target width.
            iconLabel.icon = if (scale == 1f) baseIcon else IconUtil.scale(baseIcon, list, scale)

            listOf(nameLabel, descriptionLabel).forEach {
                it.foreground = foregroundColor
                it.background = backgroundColor
            }
            listOf(versionLabel, installLabel).forEach {
                it.foreground = secondary
                it.background = backgroundColor
            }
            return this
        }
    }
}
