// Stand-in for the IntelliJ Platform (the host, which can't be had here): ComponentPopupBuilder with the members Cod3 calls.
package com.intellij.openapi.ui.popup

import java.awt.Dimension

/** Collects the options of a popup around one component; [createPopup] makes it (not yet shown). */
interface ComponentPopupBuilder {
    fun setTitle(title: String?): ComponentPopupBuilder

    fun setResizable(resizable: Boolean): ComponentPopupBuilder

    fun setMovable(movable: Boolean): ComponentPopupBuilder

    /** Whether showing the popup moves keyboard focus into it (to the preferred focus component). */
    fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder

    /** Whether the popup window may take keyboard focus at all. */
    fun setFocusable(focusable: Boolean): ComponentPopupBuilder

    fun setMinSize(minSize: Dimension?): ComponentPopupBuilder

    fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder

    fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder

    fun addListener(listener: JBPopupListener): ComponentPopupBuilder

    fun createPopup(): JBPopup
}
