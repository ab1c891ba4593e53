/*
 * Adapts ChatContextStatusBar to the function type that ChatMessageDispatcher takes for budget
 * queries. It forwards the raw text and attachments unchanged and returns the status bar's result.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.model.BudgetInfo
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatContextStatusBar

internal class BudgetInfoProvider(private val statusBar: ChatContextStatusBar) :
    (String, List<ChatAttachment>) -> BudgetInfo {
    override fun invoke(rawText: String, attachments: List<ChatAttachment>): BudgetInfo {
        return statusBar.budgetInfo(rawText, attachments)
    }
}
