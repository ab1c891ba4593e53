// Stand-in for the IntelliJ Platform (the host, which can't be had here): IconUtil with the members Cod3 calls.
package com.intellij.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

object IconUtil {
    /** An icon that paints [icon] scaled by [scale] (the ancestor is not needed at scale 1). */
    @JvmStatic
    fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = ScaledIcon(icon, scale)

    private class ScaledIcon(private val base: Icon, private val scale: Float) : Icon {
        override fun getIconWidth(): Int = Math.round(base.iconWidth * scale)
        override fun getIconHeight(): Int = Math.round(base.iconHeight * scale)

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.translate(x, y)
                g2.scale(scale.toDouble(), scale.toDouble())
                base.paintIcon(c, g2, 0, 0)
            } finally {
                g2.dispose()
            }
        }
    }
}
