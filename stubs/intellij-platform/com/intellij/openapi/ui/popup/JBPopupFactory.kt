// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBPopupFactory with the members Cod3 calls.
package com.intellij.openapi.ui.popup

import com.intellij.ui.popup.PopupFactoryImpl
import javax.swing.JComponent

abstract class JBPopupFactory {
    /** A builder for a popup showing [content]; [preferableFocusComponent] gets focus when it opens. */
    abstract fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder

    /** A popup listing the step's values; picking one calls the step's onChosen and closes it. */
    abstract fun createListPopup(step: ListPopupStep<*>): ListPopup

    companion object {
        private val factory: JBPopupFactory by lazy { PopupFactoryImpl() }

        @JvmStatic
        fun getInstance(): JBPopupFactory = factory
    }
}
