/*
 * Click listener that flips the manager's isTodoExpanded flag and then calls
 * updateTodoExpandedState, so that update reads the new value.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class ChatChangeSummaryPanelManagerCreateChangeBar41 internal constructor(
    private val manager: ChatChangeSummaryPanelManager,
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        manager.isTodoExpanded = !manager.isTodoExpanded
        manager.updateTodoExpandedState()
    }
}
