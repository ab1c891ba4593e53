// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBColor with the members Cod3 calls.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/**
 * A light/dark colour pair. The stand-in runs a light look and feel, so the colour is the light
 * one; the dark one is kept for reference.
 */
open class JBColor(regular: Color, val darkVariant: Color) : Color(regular.red, regular.green, regular.blue, regular.alpha) {
    constructor(rgb: Int, darkRgb: Int) : this(Color(rgb), Color(darkRgb))

    companion object {
        @JvmField val BLACK: JBColor = JBColor(Color.BLACK, Color(0xBBBBBB))
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color(0x808080))
        @JvmField val lightGray: JBColor = JBColor(Color.LIGHT_GRAY, Color(0x6C6C6C))
        @JvmField val PanelBackground: JBColor = JBColor(UIManager.getColor("Panel.background") ?: Color(0xF2F2F2), Color(0x3C3F41))

        /** The theme colour stored under [name] in the UIManager, else [defaultColor]. */
        @JvmStatic
        fun namedColor(name: String, defaultColor: Color): JBColor {
            val c = UIManager.getColor(name) ?: return defaultColor as? JBColor ?: JBColor(defaultColor, defaultColor)
            return JBColor(c, c)
        }

        @JvmStatic
        fun background(): JBColor = namedColor("Panel.background", Color.WHITE)

        @JvmStatic
        fun border(): JBColor = namedColor("Component.borderColor", Color(0xC4C4C4))
    }
}
