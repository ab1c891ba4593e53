/*
 * On popup close, sets the shared active controller on TemplatePopupComponent back to null.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

class TemplatePopupListCloseListener() : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) {
        TemplatePopupComponent.activeController = null
    }
}
