// Stand-in for the IntelliJ Platform (the host, which can't be had here): ColorUtil with the members Cod3 calls.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
    private fun shift(c: Color, d: Double): Color {
        fun ch(v: Int) = (v * d).toInt().coerceIn(0, 255)
        return Color(ch(c.red), ch(c.green), ch(c.blue), c.alpha)
    }

    /** Each tone multiplies the channels by 1.1 (0 channels start from 1 so they can rise). */
    @JvmStatic
    fun brighter(color: Color, tones: Int): Color {
        var c = color
        repeat(tones) { c = shift(Color(maxOf(c.red, 1), maxOf(c.green, 1), maxOf(c.blue, 1), c.alpha), 1.1) }
        return c
    }

    /** Each tone multiplies the channels by 0.9. */
    @JvmStatic
    fun darker(color: Color, tones: Int): Color {
        var c = color
        repeat(tones) { c = shift(c, 0.9) }
        return c
    }
}
