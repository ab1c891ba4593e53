/*
 * Shows an SVG icon on a rounded background at one fixed square size. The size overrides report
 * the same square for preferred, minimum and maximum, so layouts cannot stretch it, and
 * paintComponent fills the background shape before JButton paints the icon.
 */
package com.github.sollerex.cod3.ui.components.buttons

import com.intellij.openapi.util.IconLoader
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JButton
import javax.swing.SwingConstants

class RoundedIconButton(
  svgPath: String,
  private val fixedSize: Int = JBUIScale.scale(16),
  padding: Int = 0
) : JButton() {

  init {
    // javaClass is the class IconLoader uses to resolve svgPath.
    icon = IconLoader.getIcon(svgPath, javaClass)
    horizontalAlignment = SwingConstants.CENTER
    verticalAlignment = SwingConstants.CENTER
    isContentAreaFilled = false
    isFocusPainted = false
    border = JBUI.Borders.empty(padding)
    background = JBColor.background().brighter()
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }

  override fun getPreferredSize(): Dimension = Dimension(fixedSize, fixedSize)
  /**
   * Minimum and maximum both return the preferred square, so fixedSize holds whatever space the
   * layout offers.
   */
  override fun getMinimumSize(): Dimension = preferredSize
  override fun getMaximumSize(): Dimension = preferredSize

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = background
      // With the arc equal to the height, a 16x16 button is filled as a full circle.
      g2.fillRoundRect(0, 0, width, height, height, height) // fully rounded ends
    } finally {
      g2.dispose()
    }
    super.paintComponent(g)
  }
}
