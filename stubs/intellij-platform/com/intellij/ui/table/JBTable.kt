// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBTable with the members Cod3 calls.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableModel

/** A JTable that fills its viewport and shows [emptyText] centred while it has no rows. */
open class JBTable(model: TableModel) : JTable(model) {
    val emptyText: StatusText = StatusText(this)

    init {
        fillsViewportHeight = true
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (rowCount == 0) {
            emptyText.paint(g, 0, centered = true)
        }
    }
}
