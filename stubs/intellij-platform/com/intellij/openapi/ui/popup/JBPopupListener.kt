// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBPopupListener with the members Cod3 calls.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}

    fun onClosed(event: LightweightWindowEvent) {}
}
