/*
 * When its popup closes, resets the shared active controller on TemplatePopupComponent to null.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

class SearchableListCloseListener : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) {
        TemplatePopupComponent.activeController = null
    }
}
