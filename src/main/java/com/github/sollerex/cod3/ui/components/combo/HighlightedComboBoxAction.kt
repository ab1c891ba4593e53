/*
 * Gives IntelliJ combo box actions a popup that marks each "current" item with its own rounded
 * background, separate from ordinary list selection, and opens it above the button. Subclasses tag
 * item actions with a string key via setItemKey, and isItemKeySelected matches that key against a
 * chosen value. showPopupWithSelection builds the action popup, wraps its list renderer,
 * preselects the first current item and then shows it. A mouse listener writes the hovered row
 * index into a list client property, and the renderer reads it back to choose the hover shade.
 */
package com.github.sollerex.cod3.ui.components.combo

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key
import com.intellij.ui.ColorUtil
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.SelectablePanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

abstract class HighlightedComboBoxAction : ComboBoxAction() {
    /**
     * The key lives on the template presentation, so isItemKeySelected can read it from the
     * action.
     */
    protected fun setItemKey(action: AnAction, key: String) {
        action.templatePresentation.putClientProperty(ITEM_KEY, key)
    }

    fun isItemKeySelected(action: AnAction, selectedKey: String?): Boolean {
        // A null or blank selection matches nothing, so an action without a key is never reported
        // as selected.
        if (selectedKey.isNullOrBlank()) {
            return false
        }

        return action.templatePresentation.getClientProperty(ITEM_KEY) == selectedKey
    }

    fun showPopupWithSelection(button: ComboBoxAction.ComboBoxButton, isSelected: (AnAction) -> Boolean) {
        val dataContext = DataManager.getInstance().getDataContext(button)
        // If no popup can be built, nothing is shown.
        val popup = createActionPopup(dataContext, button, null) ?: return

        // Only list popups get custom highlighting; any other popup is shown plainly but still
        // placed above the button.
        if (popup is ListPopupImpl) {
            val list = popup.list
            val selectionBackground = list.selectionBackground
            // The current-item shade is derived from the list background, and its hover variant is
            // then brightened from that shade.
            val currentBackground = ColorUtil.darker(list.background, 2)
            val currentHoverBackground = ColorUtil.brighter(currentBackground, 3)
            val arc = JBUI.scale(8)
            val baseRenderer = list.cellRenderer as ListCellRenderer<Any?>

            // -1 means no hovered row; the renderer treats a missing or non-Int value the same
            // way.
            list.putClientProperty(HOVER_INDEX_KEY, -1)

            fun updateHoverIndex(point: Point?) {
                val nextIndex = resolveHoverIndex(list, point)
                val previousIndex = list.getClientProperty(HOVER_INDEX_KEY) as? Int ?: -1
                // Repaints only when the pointer crosses into a different row, not on every move
                // inside one row.
                if (nextIndex != previousIndex) {
                    list.putClientProperty(HOVER_INDEX_KEY, nextIndex)
                    list.repaint()
                }
            }

            val hoverListener = object : MouseAdapter() {
                override fun mouseMoved(e: MouseEvent) {
                    updateHoverIndex(e.point)
                }

                override fun mouseDragged(e: MouseEvent) {
                    updateHoverIndex(e.point)
                }

                override fun mouseEntered(e: MouseEvent) {
                    updateHoverIndex(e.point)
                }

                override fun mouseExited(e: MouseEvent) {
                    updateHoverIndex(null)
                }
            }

            list.addMouseMotionListener(hoverListener)
            list.addMouseListener(hoverListener)

            list.cellRenderer = ListCellRenderer<Any?> { l, value, index, selected, focused ->
                val hoverIndex = l.getClientProperty(HOVER_INDEX_KEY) as? Int ?: -1
                val baseComponent = baseRenderer.getListCellRendererComponent(l, value, index, selected, focused)
                val action = when (value) {
                    is PopupFactoryImpl.ActionItem -> value.action
                    is AnAction -> value
                    else -> null
                }
                // A value that carries no action, or a null action, is never treated as current.
                val isCurrent = action?.let { isSelected(it) } == true

                // Precedence: a current row under the pointer gets the hover shade, a current row
                // otherwise gets the plain current shade, a selected non-current row gets the
                // normal selection colour, and any other row gets null.
                val highlight: Color? = when {
                    isCurrent && index == hoverIndex -> currentHoverBackground
                    isCurrent -> currentBackground
                    selected -> selectionBackground
                    else -> null
                }

                val selectionPanel = findSelectablePanel(baseComponent)
                when {
                    // A null highlight here clears the panel's selection colour, so plain rows
                    // draw with no fill.
                    selectionPanel != null -> {
                        selectionPanel.selectionArc = arc
                        selectionPanel.selectionColor = highlight
                        selectionPanel.selectionArcCorners = SelectablePanel.SelectionArcCorners.ALL
                        baseComponent
                    }
                    // Without a SelectablePanel, only current rows are wrapped; the base component
                    // is made non-opaque so the rounded fill painted behind it shows through.
                    highlight != null && isCurrent -> {
                        if (baseComponent is JComponent) {
                            baseComponent.isOpaque = false
                        }
                        RoundedSelectionPanel(baseComponent, highlight, arc)
                    }
                    else -> baseComponent
                }
            }

            val model = list.model
            // Selects and scrolls to the first current item only; break stops at the first match.
            for (i in 0 until model.size) {
                val element = model.getElementAt(i)
                val action = when (element) {
                    is PopupFactoryImpl.ActionItem -> element.action
                    is AnAction -> element
                    else -> null
                }
                if (action != null && isSelected(action)) {
                    list.selectedIndex = i
                    list.ensureIndexIsVisible(i)
                    break
                }
            }
        }

        // Show the popup above the button
        val content = popup.content
        // Offsetting by the negative preferred height puts the popup's bottom edge at the button's
        // top; with no content the offset is 0.
        val height = content?.preferredSize?.height ?: 0
        popup.show(RelativePoint(button, Point(0, -height)))
    }

    /**
     * Depth-first search that returns the first SelectablePanel found, including the component
     * itself.
     */
    private fun findSelectablePanel(component: Component): SelectablePanel? {
        if (component is SelectablePanel) {
            return component
        }

        if (component is Container) {
            for (child in component.components) {
                val match = findSelectablePanel(child)
                if (match != null) {
                    return match
                }
            }
        }

        return null
    }

    private fun resolveHoverIndex(list: JList<*>, point: Point?): Int {
        if (point == null) {
            return -1
        }

        // locationToIndex returns the nearest row even past the end, for example row 4 of 5 for a
        // point below the list, so the bounds check turns such points into -1.
        val hoverCandidate = list.locationToIndex(point)
        if (hoverCandidate < 0) {
            return -1
        }

        val bounds = list.getCellBounds(hoverCandidate, hoverCandidate)
        return if (bounds != null && bounds.contains(point)) hoverCandidate else -1
    }

    private class RoundedSelectionPanel(
        private val content: Component,
        private val color: Color,
        private val arc: Int,
    ) : JPanel(BorderLayout()) {
        init {
            isOpaque = false
            add(content, BorderLayout.CENTER)
        }

        /**
         * The fill is drawn on a copy of the Graphics so the antialiasing hint does not leak; the
         * panel is non-opaque, so super adds no background over it.
         */
        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = color
                g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc)
            } finally {
                g2.dispose()
            }
            super.paintComponent(g)
        }
    }

    companion object {
        private val ITEM_KEY = Key.create<String>("com.example.cod3.combo.itemKey")
        private const val HOVER_INDEX_KEY = "com.example.cod3.combo.hoverIndex"
    }
}
