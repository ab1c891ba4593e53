/*
 * Defines the three chat modes, each pairing a label and an icon with the AgentExecutionMode it
 * maps to.
 */
package com.github.sollerex.cod3.toolWindow.chat.model

import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.ui.Icons
import com.intellij.icons.AllIcons
import javax.swing.Icon

enum class AgentMode(val displayName: String, val icon: Icon) {
    CHAT(
        "Chat",
        Icons.chatList
    ),
    AGENT_CONFIRM("Agent", Icons.sparkle),
    AGENT_AUTO("Agent (full access)", AllIcons.Actions.Lightning);

    /**
     * The when is exhaustive over the enum, so a new constant without a mapping fails to compile;
     * AGENT_AUTO, for example, maps to AUTO.
     */
    fun toExecutionMode(): AgentExecutionMode {
        return when (this) {
            CHAT -> AgentExecutionMode.CHAT
            AGENT_CONFIRM -> AgentExecutionMode.CONFIRM
            AGENT_AUTO -> AgentExecutionMode.AUTO
        }
    }
}
