package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * The whens over roles (prompt mapping, export, restore) have no else branch, so a new role fails
 * to compile until each of them maps it.
 */
enum class ChatRole {
    USER,
    ASSISTANT,
    TOOL,
    SYSTEM
}
