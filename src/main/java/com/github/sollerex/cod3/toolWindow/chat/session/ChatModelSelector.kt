/*
 * Forwards a model id picked in the dropdown to ChatController.setModel.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

class ChatModelSelector(private val controller: ChatController) : (String) -> Unit {
    override fun invoke(id: String) {
        controller.setModel(id)
    }
}
