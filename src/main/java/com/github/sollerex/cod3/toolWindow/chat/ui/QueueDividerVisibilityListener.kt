/*
 * Keeps the divider's visibility matched to the queue panel by re-syncing whenever that panel is
 * shown or hidden.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class QueueDividerVisibilityListener(
    private val queueDivider: QueueDivider,
    private val queuePanel: javax.swing.JComponent,
) : ComponentAdapter() {
    /**
     * Move and resize events keep ComponentAdapter's empty defaults and are ignored.
     */
    override fun componentShown(e: ComponentEvent) {
        ChatInputSurfaceRenderer.syncQueueDivider(queueDivider, queuePanel)
    }

    override fun componentHidden(e: ComponentEvent) {
        ChatInputSurfaceRenderer.syncQueueDivider(queueDivider, queuePanel)
    }
}
