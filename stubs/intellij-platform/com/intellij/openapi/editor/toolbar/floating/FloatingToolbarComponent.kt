// Stand-in for the IntelliJ Platform (the host, which can't be had here): FloatingToolbarComponent, the toolbar a FloatingToolbarProvider is shown in.
package com.intellij.openapi.editor.toolbar.floating

/** The small toolbar shown over an editor for a FloatingToolbarProvider. */
interface FloatingToolbarComponent {
    /** Shows the toolbar (when its provider is applicable to the editor). */
    fun scheduleShow()

    fun scheduleHide()
}
