// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBUI with the members Cod3 calls.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

/** Sizes and borders; the stand-in draws at scale 1, so scale(x) is x. */
object JBUI {
    @JvmStatic
    fun scale(i: Int): Int = i

    @JvmStatic
    fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)

    @JvmStatic
    fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)

    @JvmStatic
    fun size(widthAndHeight: Int): JBDimension = JBDimension(widthAndHeight, widthAndHeight)

    object Borders {
        @JvmStatic
        fun empty(): Border = EmptyBorder(0, 0, 0, 0)

        @JvmStatic
        fun empty(offsets: Int): Border = EmptyBorder(offsets, offsets, offsets, offsets)

        @JvmStatic
        fun empty(topAndBottom: Int, leftAndRight: Int): Border =
            EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

        @JvmStatic
        fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)

        @JvmStatic
        fun emptyTop(offset: Int): Border = EmptyBorder(offset, 0, 0, 0)

        @JvmStatic
        fun emptyLeft(offset: Int): Border = EmptyBorder(0, offset, 0, 0)

        @JvmStatic
        fun emptyBottom(offset: Int): Border = EmptyBorder(0, 0, offset, 0)

        @JvmStatic
        fun emptyRight(offset: Int): Border = EmptyBorder(0, 0, 0, offset)
    }

    object CurrentTheme {
        object Focus {
            /** The focus ring colour of a default button: the look and feel's focus colour, else blue. */
            @JvmStatic
            fun defaultButtonColor(): Color =
                UIManager.getColor("Component.focusColor")
                    ?: UIManager.getColor("Button.focus")
                    ?: Color(0x35, 0x74, 0xF0)
        }
    }
}
