// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextFieldWithBrowseButton with the members Cod3 calls.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

/** A text field with a "…" button on its right that opens a file chooser. */
open class TextFieldWithBrowseButton : JPanel(BorderLayout(2, 0)) {
    val textField: JTextField = JTextField(30)
    private val button = JButton("\u2026")

    var text: String
        get() = textField.text
        set(value) {
            textField.text = value
        }

    init {
        isOpaque = false
        button.margin = java.awt.Insets(0, 4, 0, 4)
        button.preferredSize = Dimension(28, textField.preferredSize.height)
        button.toolTipText = "Browse"
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    fun addBrowseFolderListener(listener: TextBrowseFolderListener) {
        button.addActionListener { listener.browse(this) }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textField.isEnabled = enabled
        button.isEnabled = enabled
    }
}
