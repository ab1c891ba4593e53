/*
 * Drives the template list popup from the keyboard while the filter text lives in a separate
 * EditorTextField. Up and Down move the selection within bounds and scroll it into view. Enter and
 * Tab activate the selected item through TemplatePopupComponent. Backspace and typed characters go
 * to TemplatePopupComponent helpers that edit that text field. Every handled key press and every
 * typed character is consumed, so the list itself never acts on them.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent.TemplateItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBList

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.DefaultListModel

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

class TemplateListKeyListener(
    private val templateList: JBList<TemplateItem>,
    private val editorTextField: EditorTextField,
    private val onInsert: (TemplateItem) -> Unit,
    private val popup: Ref.ObjectRef<JBPopup?>,
    private val project: Project,
    private val listModel: DefaultListModel<TemplateItem>
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
            KeyEvent.VK_UP -> {
                // Clamped at 0; from no selection (-1) it moves to row 0.
                val idx = max(templateList.selectedIndex - 1, 0)
                templateList.selectedIndex = idx
                templateList.ensureIndexIsVisible(idx)
                e.consume()
            }

            KeyEvent.VK_DOWN -> {
                // Clamped at the last row, e.g. 4 rows stays at 3; on an empty list this yields
                // -1, which clears the selection.
                val idx = min(templateList.selectedIndex + 1, templateList.model.size - 1)
                templateList.selectedIndex = idx
                templateList.ensureIndexIsVisible(idx)
                e.consume()
            }

            KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> {
                TemplatePopupComponent.showListPopupWithExternalFilterActivateSelection(
                    templateList,
                    onInsert,
                    popup,
                    project,
                    listModel
                )
                e.consume()
            }

            KeyEvent.VK_BACK_SPACE -> {
                TemplatePopupComponent.showListPopupWithExternalFilterApplyBackspace(editorTextField)
                e.consume()
            }
        }
    }

    override fun keyTyped(e: KeyEvent) {
        // Every typed character is forwarded unfiltered, control characters included.
        TemplatePopupComponent.showListPopupWithExternalFilterApplyTypedChar(editorTextField, e.keyChar)
        e.consume()
    }
}
