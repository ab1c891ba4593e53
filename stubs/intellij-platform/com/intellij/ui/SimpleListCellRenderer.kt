// Stand-in for the IntelliJ Platform (the host, which can't be had here): SimpleListCellRenderer with the members Cod3 calls.
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder

/**
 * A label renderer: each call resets text and icon, applies the list's selection colours, then
 * lets [customize] fill in text and icon for the value.
 */
abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
    init {
        isOpaque = true
        border = EmptyBorder(1, 4, 1, 4)
    }

    abstract fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

    override fun getListCellRendererComponent(
        list: JList<out T>,
        value: T?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        text = null
        icon = null
        font = list.font
        background = if (isSelected) list.selectionBackground else list.background
        foreground = if (isSelected) list.selectionForeground else list.foreground
        customize(list, value, index, isSelected, cellHasFocus)
        return this
    }
}
