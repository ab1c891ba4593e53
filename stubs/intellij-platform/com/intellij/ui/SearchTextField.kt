// Stand-in for the IntelliJ Platform (the host, which can't be had here): SearchTextField with the members Cod3 calls.
package com.intellij.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentListener

/** A search box: a magnifier glyph and a text field ([textEditor]) in one panel. */
open class SearchTextField() : JPanel(BorderLayout()) {
    constructor(historyEnabled: Boolean) : this()

    val textEditor: JBTextField = JBTextField()

    var text: String
        get() = textEditor.text
        set(value) {
            textEditor.text = value
        }

    init {
        add(JLabel(MagnifierIcon).apply { border = javax.swing.border.EmptyBorder(0, 4, 0, 2) }, BorderLayout.WEST)
        add(textEditor, BorderLayout.CENTER)
        border = textEditor.border
        textEditor.border = javax.swing.border.EmptyBorder(2, 2, 2, 2)
        background = textEditor.background
    }

    fun addDocumentListener(listener: DocumentListener) {
        textEditor.document.addDocumentListener(listener)
    }

    override fun requestFocusInWindow(): Boolean = textEditor.requestFocusInWindow()

    override fun requestFocus() = textEditor.requestFocus()
}

/** A small magnifying glass: a ring and a handle. */
private object MagnifierIcon : javax.swing.Icon {
    override fun getIconWidth(): Int = 14
    override fun getIconHeight(): Int = 14

    override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics, x: Int, y: Int) {
        val g2 = g.create() as java.awt.Graphics2D
        try {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = java.awt.Color(0x6C, 0x70, 0x7E)
            g2.stroke = java.awt.BasicStroke(1.5f)
            g2.drawOval(x + 1, y + 1, 8, 8)
            g2.drawLine(x + 8, y + 8, x + 12, y + 12)
        } finally {
            g2.dispose()
        }
    }
}
