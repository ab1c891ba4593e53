// Stand-in for the IntelliJ Platform (the host, which can't be had here): DialogPanel, the panel the UI DSL builds.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

/** A plain JPanel; the stand-in's DSL pages have no bound cells, so it carries no apply/reset logic. */
open class DialogPanel(layout: LayoutManager?) : JPanel(layout)
