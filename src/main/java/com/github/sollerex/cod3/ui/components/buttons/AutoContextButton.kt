/*
 * Draws a pill-shaped toggle labelled "Auto context" with an icon, whose fill, border and text
 * colour follow its selected state. The init block turns off Swing's own background, focus and
 * border painting, so paintComponent can draw the rounded shape itself and then let JToggleButton
 * paint the icon and text on top.
 */
package com.github.sollerex.cod3.ui.components.buttons

import com.github.sollerex.cod3.ui.Icons
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JToggleButton
import javax.swing.SwingConstants

class AutoContextButton : JToggleButton(
  "Auto context", Icons.mention
) {

  init {
    horizontalAlignment = SwingConstants.CENTER
    horizontalTextPosition = SwingConstants.RIGHT
    // Gap and bottom inset go through JBUI.scale so spacing grows with the IDE's zoom level.
    iconTextGap = JBUI.scale(6)
    margin = JBUI.insets(0, 0, JBUI.scale(1), 0)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    isContentAreaFilled = false
    isOpaque = false
    isFocusPainted = false
    border = JBUI.Borders.empty()
    // The label font is shrunk by two points to make the text smaller than ordinary labels.
    font = UIUtil.getLabelFont().deriveFont(UIUtil.getLabelFont().size2D - 2f)
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    val arc = JBUI.scale(24)
    // Each JBColor pairs a light-theme colour with a dark-theme one, so the choice here also
    // follows the active theme.
    val bgColor = if (isSelected) ACTIVE_BG else INACTIVE_BG
    val borderColor = if (isSelected) ACTIVE_BORDER else INACTIVE_BORDER

    g2.color = bgColor
    g2.fillRoundRect(0, 0, width, height, arc, arc)
    g2.color = borderColor
    // The outline is one pixel smaller than the component so its stroke stays inside the painted
    // area.
    g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
    // The copy is disposed before super paints, so its antialiasing hint does not carry over to
    // the original Graphics.
    g2.dispose()

    // Foreground is set before super paints so the label text is drawn in the colour for the
    // current state.
    foreground = if (isSelected) ACTIVE_TEXT else INACTIVE_TEXT
    super.paintComponent(g)
  }

  companion object {
    private val ACTIVE_BG = JBColor(Color(0xE2ECF8), Color(0x3B4657))
    private val INACTIVE_BG = JBColor(JBColor.PanelBackground, Color(0x1C1C1C))
    private val ACTIVE_BORDER = JBColor(Color(0xB9D2F2), Color(0x4B5970))
    private val INACTIVE_BORDER = JBColor(Color(0x323232), Color(0x2A2A2A))
    private val ACTIVE_TEXT = JBColor(Color(0x0C4A8A), Color(0xCADBFF))
    private val INACTIVE_TEXT: Color = UIUtil.getLabelForeground()
  }
}
