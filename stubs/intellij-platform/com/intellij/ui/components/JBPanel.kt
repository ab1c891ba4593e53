// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBPanel with the members Cod3 calls.
package com.intellij.ui.components

import java.awt.FlowLayout
import java.awt.LayoutManager
import javax.swing.JPanel

/** A plain JPanel (the type parameter is the self type, as in the platform). */
open class JBPanel<T>(layout: LayoutManager?) : JPanel(layout) {
    constructor() : this(FlowLayout())
}
