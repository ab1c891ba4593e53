/*
 * Passes key presses to TemplatePopupComponent's navigation handler. It also turns printable typed
 * characters into edits of the search field, so text typed into whichever component carries this
 * listener lands in the filter. The edit is rebuilt from the field's current text and caret,
 * written back, and the caret is then restored on a later event.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent.TemplateItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBList

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.DefaultListModel
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref

class SearchableListTypingKeyListener(
    private val templateList: JBList<TemplateItem>,
    private val project: Project,
    private val onInsert: (TemplateItem) -> Unit,
    private val popup: Ref.ObjectRef<JBPopup?>,
    private val listModel: DefaultListModel<TemplateItem>,
    private val searchField: SearchTextField
) : KeyAdapter() {
    // Обработка клавиш навигации
    override fun keyPressed(e: KeyEvent) {
        TemplatePopupComponent.showSearchableListPopupHandleNav(
            templateList,
            project,
            onInsert,
            popup,
            listModel,
            searchField,
            e
        )
    }

    override fun keyTyped(e: KeyEvent) {
        val ch = e.keyChar
        // Игнорируем controlные символы (кроме вставки пробела и т.п.)
        if (e.isActionKey() || ch < ' ' || Character.isISOControl(ch)) return

        // Вставляем символ в позицию каретки
        val pos = searchField.textEditor.caretPosition
        // The character goes in at the caret, e.g. text "ab" with caret 1 and typed 'x' gives
        // "axb".
        val sb = StringBuilder(searchField.text).apply {
            insert(pos, ch)
        }
        // Replacing the whole text can move the caret, which is why it is put back below.
        searchField.text = sb.toString()

        // Возвращаем каретку в новую позицию
        SwingUtilities.invokeLater {
            searchField.requestFocusInWindow()
            // This runs after the current event, once focus is requested; the caret lands after
            // the new character, capped at the text length.
            searchField.textEditor.caretPosition = (pos + 1).coerceAtMost(searchField.text.length)
        }
        // Consumed so the component this listener sits on does not also insert the character.
        e.consume()
    }
}
