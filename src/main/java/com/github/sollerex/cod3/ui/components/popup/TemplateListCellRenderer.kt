/*
 * Renders each template entry as a padded panel holding an icon label on the left and a text label
 * in the centre. The text label is produced by the default renderer, so it carries the list's
 * selection colours. Its border and opacity are then removed, so the panel background, which
 * follows the same selected state, is what shows.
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

class TemplateListCellRenderer : DefaultListCellRenderer() {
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

        // Values other than TemplateItem make this cast throw, so the list model may hold only
        // template items.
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
