// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBScrollPane with the members Cod3 calls.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

/** A JScrollPane that scrolls by a text line per wheel notch rather than a pixel. */
open class JBScrollPane(view: Component?) : JScrollPane(view) {
    constructor() : this(null)

    init {
        verticalScrollBar.unitIncrement = 16
        horizontalScrollBar.unitIncrement = 16
    }
}
