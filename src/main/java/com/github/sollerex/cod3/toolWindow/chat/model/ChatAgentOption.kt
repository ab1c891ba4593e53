package com.github.sollerex.cod3.toolWindow.chat.model

import javax.swing.Icon

/**
 * One entry of the chat agent selector. key is "__default__" for the bundled agent, otherwise the
 * ACP agent's id. icon is shown in the popup and buttonIcon on the collapsed button.
 */
data class ChatAgentOption(
    val key: String,
    val displayName: String,
    val icon: Icon?,
    val buttonIcon: Icon? = icon,
)
