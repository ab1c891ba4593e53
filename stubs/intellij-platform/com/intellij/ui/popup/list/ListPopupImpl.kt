// Stand-in for the IntelliJ Platform (the host, which can't be had here): ListPopupImpl with the members Cod3 calls.
package com.intellij.ui.popup.list

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.border.EmptyBorder

/**
 * A popup listing the step's values in [list]. Enter or a click on a selectable row calls the
 * step's onChosen and closes the popup (as an OK close); Escape or a click outside cancels it.
 */
class ListPopupImpl(
    project: Project?,
    step: ListPopupStep<*>,
) : AbstractPopup(
    content = JScrollPane(JList<Any?>(DefaultListModel<Any?>().apply { step.getValues().forEach { addElement(it) } })),
    preferredFocus = null,
    title = step.getTitle(),
    resizable = false,
    movable = false,
    requestFocus = true,
    focusable = true,
    minSize = null,
    cancelOnClickOutside = true,
    cancelKeyEnabled = true,
    listeners = emptyList(),
), ListPopup {
    @Suppress("UNCHECKED_CAST")
    override val listStep: ListPopupStep<Any?> = step as ListPopupStep<Any?>

    @Suppress("UNCHECKED_CAST")
    val list: JList<Any?> = (content as JScrollPane).viewport.view as JList<Any?>

    init {
        val scroll = content as JScrollPane
        scroll.border = EmptyBorder(4, 4, 4, 4)
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.visibleRowCount = minOf(list.model.size, 15).coerceAtLeast(1)
        list.cellRenderer = RowRenderer()
        val defaultIndex = listStep.getDefaultOptionIndex()
        if (defaultIndex in 0 until list.model.size) list.selectedIndex = defaultIndex
        else if (list.model.size > 0) list.selectedIndex = 0

        list.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                val index = list.locationToIndex(e.point)
                val bounds = if (index >= 0) list.getCellBounds(index, index) else null
                if (e.button == MouseEvent.BUTTON1 && bounds != null && bounds.contains(e.point)) choose(index)
            }
        })
        list.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val index = list.locationToIndex(e.point)
                if (index >= 0 && index != list.selectedIndex) list.selectedIndex = index
            }
        })
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "standin.list.choose")
        list.actionMap.put("standin.list.choose", object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = choose(list.selectedIndex)
        })
        scroll.preferredSize = null
        addListener(object : com.intellij.openapi.ui.popup.JBPopupListener {
            override fun beforeShown(event: com.intellij.openapi.ui.popup.LightweightWindowEvent) {
                javax.swing.SwingUtilities.invokeLater { list.requestFocusInWindow() }
            }

            override fun onClosed(event: com.intellij.openapi.ui.popup.LightweightWindowEvent) {
                if (!event.isOk) listStep.canceled()
            }
        })
    }

    private fun choose(index: Int) {
        if (index !in 0 until list.model.size) return
        val value = list.model.getElementAt(index)
        if (!listStep.isSelectable(value)) return
        close(true)
        // This stub closes the popup before calling onChosen and ignores the step that onChosen
        // returns. The platform's list popup opens a returned substep as a nested popup and runs
        // the step's final runnable after closing. Neither happens here.
        listStep.onChosen(value, true)
    }

    /** Each row: the step's icon and text in a [SelectablePanel] whose rounded fill marks the selection. */
    private inner class RowRenderer : ListCellRenderer<Any?> {
        override fun getListCellRendererComponent(
            list: JList<out Any?>,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            // Each row is only an icon and text. This stub shows no separators from the step's
            // getSeparatorAbove and has no type-to-filter speed search. The platform's list popup
            // offers both.
            val label = JLabel(listStep.getTextFor(value), listStep.getIconFor(value), JLabel.LEADING)
            label.border = EmptyBorder(3, 6, 3, 12)
            label.iconTextGap = 6
            val enabled = listStep.isSelectable(value) && (value as? PopupFactoryImpl.ActionItem)?.isEnabled != false
            label.isEnabled = enabled
            label.foreground = if (isSelected && enabled) list.selectionForeground else list.foreground
            val panel = SelectablePanel()
            panel.selectionArc = 8
            panel.selectionColor = if (isSelected && enabled) list.selectionBackground else null
            panel.add(label, BorderLayout.CENTER)
            return panel
        }
    }
}
