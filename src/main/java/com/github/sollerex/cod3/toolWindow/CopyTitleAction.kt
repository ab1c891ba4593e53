/*
 * Menu action that copies the title given at construction, not its menu label, to the system
 * clipboard.
 */
package com.github.sollerex.cod3.toolWindow

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

import java.awt.Toolkit

class CopyTitleAction(
    private val title: String,
    text: String,
) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // A null owner means no callback fires when other content later replaces the clipboard.
        clipboard.setContents(java.awt.datatransfer.StringSelection(title), null)
    }
}
