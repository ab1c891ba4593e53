// Stand-in for the IntelliJ Platform (the host, which can't be had here): UIUtil with the members Cod3 calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.UIManager

/** Look-and-feel values read from the current Swing UIManager, with plain fallbacks. */
object UIUtil {
    @JvmField
    val TRANSPARENT_COLOR: Color = Color(0, 0, 0, 0)

    private fun color(key: String, fallback: Color): Color = UIManager.getColor(key) ?: fallback

    @JvmStatic
    fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: JLabel().font ?: Font(Font.DIALOG, Font.PLAIN, 13)

    @JvmStatic
    fun getButtonFont(): Font = UIManager.getFont("Button.font") ?: JButton().font ?: getLabelFont()

    @JvmStatic
    fun getLabelForeground(): Color = color("Label.foreground", Color.BLACK)

    @JvmStatic
    fun getLabelInfoForeground(): Color = color("Label.infoForeground", Color(0x78, 0x78, 0x78))

    @JvmStatic
    fun getLabelDisabledForeground(): Color = color("Label.disabledForeground", Color.GRAY)

    @JvmStatic
    fun getPanelBackground(): Color = color("Panel.background", Color(0xF2, 0xF2, 0xF2))

    @JvmStatic
    fun getTextFieldBackground(): Color = color("TextField.background", Color.WHITE)

    /** True when the panel background is dark, i.e. a dark look and feel is installed. */
    @JvmStatic
    fun isUnderDarcula(): Boolean {
        val bg = getPanelBackground()
        return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128
    }
}
