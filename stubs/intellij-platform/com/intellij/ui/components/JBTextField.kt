// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBTextField with the members Cod3 calls.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextField

/** A JTextField that shows [emptyText] in grey while it holds no text. */
open class JBTextField(text: String?, columns: Int) : JTextField(text, columns) {
    constructor() : this(null, 0)
    constructor(text: String?) : this(text, 0)
    constructor(columns: Int) : this(null, columns)

    val emptyText: StatusText = StatusText(this)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (document.length == 0) {
            val fm = getFontMetrics(font)
            emptyText.paint(g, insets.left, (height - fm.height) / 2 + fm.ascent)
        }
    }
}
