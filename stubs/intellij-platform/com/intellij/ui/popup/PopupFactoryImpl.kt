// Stand-in for the IntelliJ Platform (the host, which can't be had here): PopupFactoryImpl with the members Cod3 calls.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import java.awt.Dimension
import javax.swing.Icon
import javax.swing.JComponent

class PopupFactoryImpl : JBPopupFactory() {
    override fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
        Builder(content, preferableFocusComponent)

    override fun createListPopup(step: ListPopupStep<*>): ListPopup = ListPopupImpl(null, step)

    /**
     * One row of an action popup: the action with the text, icon and enabled state its
     * presentation had when the popup was built.
     */
    class ActionItem(
        val action: AnAction,
        val text: String,
        val icon: Icon?,
        val isEnabled: Boolean = true,
    ) {
        override fun toString(): String = text
    }

    private class Builder(
        private val content: JComponent,
        private val preferredFocus: JComponent?,
    ) : ComponentPopupBuilder {
        private var title: String? = null
        private var resizable = false
        private var movable = false
        private var requestFocus = false
        private var focusable = false
        private var minSize: Dimension? = null
        private var cancelOnClickOutside = true
        private var cancelKeyEnabled = true
        private val listeners = mutableListOf<JBPopupListener>()

        override fun setTitle(title: String?) = apply { this.title = title }
        override fun setResizable(resizable: Boolean) = apply { this.resizable = resizable }
        override fun setMovable(movable: Boolean) = apply { this.movable = movable }
        override fun setRequestFocus(requestFocus: Boolean) = apply { this.requestFocus = requestFocus }
        override fun setFocusable(focusable: Boolean) = apply { this.focusable = focusable }
        override fun setMinSize(minSize: Dimension?) = apply { this.minSize = minSize }
        override fun setCancelOnClickOutside(cancel: Boolean) = apply { cancelOnClickOutside = cancel }
        override fun setCancelKeyEnabled(enabled: Boolean) = apply { cancelKeyEnabled = enabled }
        override fun addListener(listener: JBPopupListener) = apply { listeners += listener }

        override fun createPopup(): JBPopup = AbstractPopup(
            content = content,
            preferredFocus = preferredFocus,
            title = title,
            resizable = resizable,
            movable = movable,
            requestFocus = requestFocus,
            focusable = focusable,
            minSize = minSize,
            cancelOnClickOutside = cancelOnClickOutside,
            cancelKeyEnabled = cancelKeyEnabled,
            listeners = listeners,
        )
    }
}
