package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * The input split into what the chat shows, what goes to the backend and which backend takes it.
 */
data class RoutedPrompt(
    val visibleText: String,
    val promptText: String,
    val backendRoute: BackendRoute,
)
