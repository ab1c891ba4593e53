/*
 * Mouse listener for a session bubble's clickable parts. A click opens the bound chat's tab, and
 * entering turns the bubble's hover look on. Leaving turns it off only after a deferred check of
 * the real pointer position, so moving onto a child that fires an exit on the parent keeps hover.
 */
package com.github.sollerex.cod3.toolWindow

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

class OpenHoverListener(
    private val factory: Cod3ToolWindowFactory,
    private val chatId: Int,
    private val bubble: SessionBubble,
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        factory.openChatTab(chatId)
    }

    override fun mouseEntered(e: MouseEvent) {
        bubble.setHovered(true)
    }

    override fun mouseExited(e: MouseEvent) {
        // Окончательно выключаем hover только если курсор реально вышел из bubble.
        SwingUtilities.invokeLater {
            if (bubble.isPointerInsideBubble()) return@invokeLater
            bubble.setHovered(false)
        }
    }
}
