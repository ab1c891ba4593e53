/*
 * Holds one agent mode override choice: its identifier, display name and optional icon.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import javax.swing.Icon

data class AgentModeOverrideOption(
    val id: String,
    val displayName: String,
    val icon: Icon? = null,
)
