/*
 * Lets a double left-click activate the selected template in the externally filtered list popup.
 * It passes the list, insert callback, popup holder, project and model on to
 * TemplatePopupComponent's activate-selection method. Other clicks do nothing here, and the event
 * is never consumed.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent.TemplateItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.components.JBList

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.DefaultListModel
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref

class TemplateListMouseListener(
    private val templateList: JBList<TemplateItem>,
    private val onInsert: (TemplateItem) -> Unit,
    private val popup: Ref.ObjectRef<JBPopup?>,
    private val project: Project,
    private val listModel: DefaultListModel<TemplateItem>
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
            TemplatePopupComponent.showListPopupWithExternalFilterActivateSelection(
                templateList,
                onInsert,
                popup,
                project,
                listModel
            )
        }
    }
}
