/*
 * Handles navigation keys for the searchable template list. Up and Down move the selection one row
 * within bounds and scroll it into view. Enter and Tab hand off to TemplatePopupComponent's
 * activate-selection method. Each handled key is consumed, so the focused component does not also
 * act on it, and all other keys pass through untouched.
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

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

class SearchableListNavKeyListener(
    private val templateList: JBList<TemplateItem>,
    private val project: Project,
    private val onInsert: (TemplateItem) -> Unit,
    private val popup: Ref.ObjectRef<JBPopup?>,
    private val listModel: DefaultListModel<TemplateItem>,
    private val searchField: SearchTextField
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
            KeyEvent.VK_UP -> {
                // Clamped at 0, so Up on the first row stays there; with no selection (-1) the
                // result is -2, clamped to row 0.
                val idx = max(templateList.selectedIndex - 1, 0)
                templateList.selectedIndex = idx
                templateList.ensureIndexIsVisible(idx)
                e.consume()
            }

            KeyEvent.VK_DOWN -> {
                // Clamped at the last row, e.g. 3 rows with row 2 selected stays at 2; with no
                // selection, -1 + 1 selects row 0, and an empty model gives -1, clearing the
                // selection.
                val idx = min(templateList.selectedIndex + 1, templateList.model.size - 1)
                templateList.selectedIndex = idx
                templateList.ensureIndexIsVisible(idx)
                e.consume()
            }

            KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> {
                TemplatePopupComponent.showSearchableListPopupActivateSelection(
                    templateList,
                    project,
                    onInsert,
                    popup,
                    listModel,
                    searchField
                )
                e.consume()
            }
        }
    }
}
