/*
 * Mouse handler for a tool card: a click toggles the card's details and entering turns hover on.
 * Leaving passes the exited component and title row to the renderer's maybeClearHover.
 */
package com.github.sollerex.cod3.toolWindow.chat.render

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

internal class ToolCardHoverListener(
    private val card: ToolRenderer.ToolCard,
    private val renderer: ToolRenderer,
    private val titleRow: JPanel
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        card.toggleDetails()
    }

    override fun mouseEntered(e: MouseEvent?) {
        card.setHoverActive(true)
    }

    override fun mouseExited(e: MouseEvent?) {
        renderer.maybeClearHover(e?.component, titleRow, card)
    }
}
