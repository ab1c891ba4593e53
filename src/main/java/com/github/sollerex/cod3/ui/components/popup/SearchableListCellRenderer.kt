/*
 * Draws each template entry of a list as a padded panel with an icon on the left and the entry's
 * text beside it. The text label comes from the default renderer, so it takes the list's selection
 * colours. It is then made transparent, so the panel's own background, chosen from the same
 * selection state, shows through.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent.TemplateItem
import com.intellij.icons.AllIcons

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

class SearchableListCellRenderer() : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // Panel для иконки и текста
        val panel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
            background = if (isSelected) list?.selectionBackground else list?.background
        }

        // The list must hold only TemplateItem values, or this cast throws.
        val item = value as TemplateItem
        val label = super.getListCellRendererComponent(
            list, item.text, index, isSelected, cellHasFocus
        ) as JLabel

        // Убираем стандартную границу и фон
        label.border = BorderFactory.createEmptyBorder()
        label.isOpaque = false

        // Иконка
        val icon = item.icon ?: AllIcons.Nodes.Folder
        val iconLabel = JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 8)
        }

        panel.add(iconLabel, BorderLayout.WEST)
        panel.add(label, BorderLayout.CENTER)
        return panel
    }
}
