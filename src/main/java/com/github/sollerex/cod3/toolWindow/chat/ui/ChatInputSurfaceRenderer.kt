/*
 * Builds the chat input surface. This is a rounded panel whose top stack holds the context bar, a
 * thin divider and the queue panel, with the input bar below. It also creates a clickable arrow
 * label and hands it to prependChangeActionControl. The label's icon and tooltip follow the
 * changed-files expanded state, which the caller's callbacks own. The divider is visible only
 * while the queue panel is, kept in step by one initial sync plus a component listener.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import java.awt.Color

class ChatInputSurfaceRenderer(
    internal val inputBackground: Color,
    internal val isEditorFocused: () -> Boolean,
    private val prependChangeActionControl: (javax.swing.JComponent) -> Unit,
    private val toggleFilesExpanded: () -> Boolean,
    private val isFilesExpanded: () -> Boolean,
) {
    /**
     * Null until createInputWithChangesPanel runs, and each call replaces it, so toggles only ever
     * update the newest label.
     */
    private var expandCollapseButton: JBLabel? = null

    fun createInputWithChangesPanel(
        inputBar: javax.swing.JComponent,
        contextBar: javax.swing.JComponent,
        queuePanel: javax.swing.JComponent,
    ): javax.swing.JComponent {
        // Built with the collapsed up arrow; clicks go through toggleFilesListExpanded rather than
        // the callback directly, so the icon is refreshed too.
        expandCollapseButton = JBLabel(com.intellij.icons.AllIcons.General.ArrowUp).apply {
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            toolTipText = "Show changed files"
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    toggleFilesListExpanded()
                }
            })
        }
        prependChangeActionControl(expandCollapseButton!!)
        // Seeds icon and tooltip from the caller's current state, since the label always starts in
        // the collapsed look.
        setFilesToggleState(isFilesExpanded())

        val queueDivider = QueueDivider()
        val topStack = javax.swing.JPanel().apply {
            isOpaque = false
            layout = VerticalLayout(0)

            add(contextBar)
            add(queueDivider)
            add(queuePanel)
        }
        queuePanel.addComponentListener(QueueDividerVisibilityListener(queueDivider, queuePanel))
        // The listener reacts only to later show/hide events, so the divider must be matched to
        // the queue panel's present visibility here.
        syncQueueDivider(queueDivider, queuePanel)

        return InputWithChangesPanel(topStack, inputBar, this, java.awt.BorderLayout()).apply {
            border = JBUI.Borders.empty()
        }
    }

    private fun toggleFilesListExpanded() {
        // The callback flips the state and returns the new value, which then picks the arrow and
        // tooltip.
        val expanded = toggleFilesExpanded()
        setFilesToggleState(expanded)
    }

    private fun setFilesToggleState(expanded: Boolean) {
        expandCollapseButton?.apply {
            icon = if (expanded) com.intellij.icons.AllIcons.General.ArrowDown else com.intellij.icons.AllIcons.General.ArrowUp
            toolTipText = if (expanded) "Hide changed files" else "Show changed files"
        }
    }

    companion object {
        internal fun syncQueueDivider(queueDivider: QueueDivider, queuePanel: javax.swing.JComponent) {
            queueDivider.isVisible = queuePanel.isVisible
            queueDivider.revalidate()
            queueDivider.repaint()
        }
    }
}
