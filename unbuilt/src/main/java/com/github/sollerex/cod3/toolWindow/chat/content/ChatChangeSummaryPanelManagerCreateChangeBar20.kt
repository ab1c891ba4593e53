/*
 * Resize listener that asks the ChatChangeSummaryPanelManager to recompute the change bar width
 * whenever the watched component resizes.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

class ChatChangeSummaryPanelManagerCreateChangeBar20 internal constructor(
    private val manager: ChatChangeSummaryPanelManager,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent?) = manager.adjustChangeBarWidth()
}
