// Stand-in for the IntelliJ Platform (the host, which can't be had here): the file types the stand-in knows,
// matched by extension or file name, each with a small painted icon (a page with a coloured label).
package com.intellij.openapi.fileTypes

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.Icon

open class StandInFileType(
    override val name: String,
    override val description: String,
    val extensions: List<String>,
    override val isBinary: Boolean = false,
    private val label: String = extensions.firstOrNull().orEmpty(),
    private val color: Color = Color(0x7F8B99),
    val fileNames: List<String> = emptyList(),
) : FileType {
    override val defaultExtension: String get() = extensions.firstOrNull().orEmpty()
    override val icon: Icon = FileTypeIcon(label, color)
    override fun toString(): String = name
}

/** A page with a folded corner and a short coloured label, 16x16. */
class FileTypeIcon(private val label: String, private val color: Color) : Icon {
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.translate(x, y)
            val page = Path2D.Double().apply {
                moveTo(2.5, 0.5); lineTo(10.0, 0.5); lineTo(13.5, 4.0); lineTo(13.5, 15.5); lineTo(2.5, 15.5); closePath()
            }
            g2.color = Color(0xF4F5F7)
            g2.fill(page)
            g2.color = Color(0x9AA1AB)
            g2.draw(page)
            if (label.isNotEmpty()) {
                g2.color = color
                g2.fillRoundRect(0, 8, 16, 8, 3, 3)
                g2.color = Color.WHITE
                val text = label.take(3).uppercase()
                g2.font = Font(Font.SANS_SERIF, Font.BOLD, if (text.length > 2) 6 else 7)
                val fm = g2.fontMetrics
                g2.drawString(text, (16 - fm.stringWidth(text)) / 2, 14)
            }
        } finally {
            g2.dispose()
        }
    }
}
