/*
 * Gives the editor's floating toolbar the action group registered under the id Cod3. The toolbar
 * auto-hides and applies only when the editor in the data context has a selection, the same test
 * the individual actions use in update. register and priority just pass through to the platform
 * defaults.
 */
package com.github.sollerex.cod3.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import org.jetbrains.annotations.ApiStatus

class MyFloatingToolbarProvider : FloatingToolbarProvider {
    override val actionGroup: ActionGroup
        get() = ActionManager.getInstance().getAction("Cod3") as ActionGroup
    override val autoHideable: Boolean
        get() = true

    override fun isApplicable(dataContext: DataContext): Boolean {
        val editor = CommonDataKeys.EDITOR.getData(dataContext)
        return editor?.selectionModel?.hasSelection() == true
    }

    override fun register(
        dataContext: DataContext,
        component: FloatingToolbarComponent,
        parentDisposable: Disposable
    ) {
        super.register(dataContext, component, parentDisposable)
    }

    @Deprecated("Use [order] option in plugin.xml")
    @get:ApiStatus.ScheduledForRemoval
    override val priority: Int
        get() = super.priority
}
