// Stand-in for the IntelliJ Platform (the host, which can't be had here): ToolbarDecorator with the members Cod3 calls.
package com.intellij.ui

import com.intellij.icons.AllIcons
import com.intellij.icons.StandInIcon
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.border.LineBorder
import javax.swing.border.MatteBorder

/**
 * Puts a small Add / Remove / Edit toolbar above a list. Remove and Edit are enabled only while a
 * row is selected; a double click on a row runs Edit.
 */
class ToolbarDecorator private constructor(private val list: JList<*>) {
    private var addAction: AnActionButtonRunnable? = null
    private var removeAction: AnActionButtonRunnable? = null
    private var editAction: AnActionButtonRunnable? = null

    fun setAddAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { addAction = action }

    fun setRemoveAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { removeAction = action }

    fun setEditAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { editAction = action }

    /**
     * This stub builds a plain Swing toolbar that holds only the Add, Remove and Edit buttons
     * whose actions were set. The platform's decorator for a list also shows move up and move down
     * buttons unless they are disabled, and this stub has neither those buttons nor the call to
     * disable them.
     */
    fun createPanel(): JPanel {
        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
        toolbar.border = MatteBorder(0, 0, 1, 0, JBColor.border())
        val selectionButtons = mutableListOf<AbstractButton>()

        fun button(icon: Icon, tooltip: String, action: AnActionButtonRunnable?, needsSelection: Boolean) {
            if (action == null) return
            val b = JButton(icon)
            b.toolTipText = tooltip
            b.isFocusable = false
            b.isContentAreaFilled = false
            b.isBorderPainted = false
            b.margin = java.awt.Insets(2, 2, 2, 2)
            b.addActionListener { action.run(b) }
            if (needsSelection) selectionButtons += b
            toolbar.add(b)
        }

        button(AllIcons.General.Add, "Add", addAction, false)
        button(REMOVE_ICON, "Remove", removeAction, true)
        button(EDIT_ICON, "Edit", editAction, true)

        fun syncEnabled() {
            val selected = list.selectedIndex >= 0
            selectionButtons.forEach { it.isEnabled = selected }
        }
        list.addListSelectionListener { syncEnabled() }
        list.model.addListDataListener(object : javax.swing.event.ListDataListener {
            override fun intervalAdded(e: javax.swing.event.ListDataEvent) = syncEnabled()
            override fun intervalRemoved(e: javax.swing.event.ListDataEvent) = syncEnabled()
            override fun contentsChanged(e: javax.swing.event.ListDataEvent) = syncEnabled()
        })
        syncEnabled()

        val edit = editAction
        if (edit != null) {
            val editButton = selectionButtons.lastOrNull()
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1 && list.locationToIndex(e.point) >= 0 && editButton != null) {
                        edit.run(editButton)
                    }
                }
            })
        }

        val scroll = JScrollPane(list)
        scroll.border = null
        return JPanel(BorderLayout()).apply {
            border = LineBorder(JBColor.border())
            add(toolbar, BorderLayout.NORTH)
            add(scroll, BorderLayout.CENTER)
        }
    }

    companion object {
        @JvmStatic
        fun createDecorator(list: JList<*>): ToolbarDecorator = ToolbarDecorator(list)

        private val REMOVE_ICON: Icon = StandInIcon("Remove") { g -> g.drawLine(3, 8, 13, 8) }

        /** A pencil. */
        private val EDIT_ICON: Icon = StandInIcon("Edit") { g ->
            g.draw(java.awt.geom.Path2D.Float().apply {
                moveTo(3.0, 13.0); lineTo(3.5, 10.5); lineTo(11.0, 3.0); lineTo(13.0, 5.0); lineTo(5.5, 12.5); closePath()
            })
            g.drawLine(9, 5, 11, 7)
        }
    }
}
