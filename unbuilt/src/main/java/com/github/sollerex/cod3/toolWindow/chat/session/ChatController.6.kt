/*
 * Keeps a nullable agent flow panel reference and a theme-aware background color for the chat
 * input.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.Color

/**
 * Central UI wiring for the Chat tool window.
 */
class ChatController(private val project: Project) {

    internal var agentFlowPanel: AgentFlowPanel? = null

    /**
     * The themed key wins when the theme defines it; otherwise the fallback JBColor picks its
     * light or dark value.
     */
    private val inputBackground: Color = JBColor.namedColor("Cod3.Chat.InputBackground", JBColor(0x1E1E1E, 0x1A1A1A))
}
