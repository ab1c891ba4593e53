// Stand-in for the IntelliJ Platform (the host, which can't be had here): LightweightWindowEvent with the members Cod3 calls.
package com.intellij.openapi.ui.popup

/** Sent to [JBPopupListener]s; [isOk] is true when the popup closed by a choice, not a cancel. */
class LightweightWindowEvent(private val popup: JBPopup, val isOk: Boolean = false) {
    fun asPopup(): JBPopup = popup
}
