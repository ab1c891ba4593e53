/*
 * Adapts ChatSlashCommandHandler to the function type the message dispatcher takes, passing each
 * command result and its input text straight to handle.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.message.ChatSlashCommandHandler
import com.github.sollerex.cod3.util.SlashCommandProcessor

class ChatSlashCommandAdapter(private val handler: ChatSlashCommandHandler) :
    (SlashCommandProcessor.CommandResult, String) -> Unit {
    override fun invoke(result: SlashCommandProcessor.CommandResult, input: String) {
        handler.handle(result, input)
    }
}
