/*
 * Turns a double left-click in the template list into the searchable popup's activate-selection
 * action. It hands every held reference to TemplatePopupComponent's method unchanged. The list,
 * model, search field and popup holder are only passed through, since this listener reads nothing
 * but the mouse event itself.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent.TemplateItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBList

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.DefaultListModel
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref

class SearchableListMouseListener(
    private val templateList: JBList<TemplateItem>,
    private val project: Project,
    private val onInsert: (TemplateItem) -> Unit,
    private val popup: Ref.ObjectRef<JBPopup?>,
    private val listModel: DefaultListModel<TemplateItem>,
    private val searchField: SearchTextField
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        // Single clicks and non-left buttons fall through with no action, and the event is not
        // consumed.
        if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
            TemplatePopupComponent.showSearchableListPopupActivateSelection(
                templateList,
                project,
                onInsert,
                popup,
                listModel,
                searchField
            )
        }
    }
}
