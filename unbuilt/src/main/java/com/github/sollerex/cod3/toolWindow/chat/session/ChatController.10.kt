/*
 * Gives the chat controller a logger named after its class and an AgentChangeTracker, both
 * obtained once when each controller instance is constructed.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class ChatController(
    private val project: Project,
    private val chatIndex: Int,
) {
    private val logger = Logger.getInstance(ChatController::class.java)

    private val changeTracker = AgentChangeTracker.getInstance()
}
