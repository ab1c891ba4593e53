// Stand-in for the IntelliJ Platform (the host, which can't be had here): FloatingToolbarProvider with the members Cod3 implements.
package com.intellij.openapi.editor.toolbar.floating

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext

/**
 * Extension (plugin.xml editorFloatingToolbarProvider): an action group shown as a small toolbar
 * over a file editor while [isApplicable] holds for the editor's data context. The stand-in editor
 * asks again whenever the selection changes.
 */
interface FloatingToolbarProvider {
    val actionGroup: ActionGroup

    /** Whether the toolbar hides by itself (the stand-in hides it when the provider stops being applicable). */
    val autoHideable: Boolean get() = true

    @Deprecated("Use [order] option in plugin.xml")
    val priority: Int get() = 0

    fun isApplicable(dataContext: DataContext): Boolean = true

    /** Called once per editor, when the editor first shows this provider's toolbar component. */
    fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {}
}
