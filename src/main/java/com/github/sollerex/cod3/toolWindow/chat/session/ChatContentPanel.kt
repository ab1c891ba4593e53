/*
 * A BorderLayout panel that reports optimized drawing off, so children that overlap repaint
 * correctly.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import java.awt.BorderLayout

import javax.swing.JPanel

class ChatContentPanel(layout: BorderLayout) : JPanel(layout) {
    override fun isOptimizedDrawingEnabled(): Boolean = false
}
