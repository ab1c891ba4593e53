// Stand-in for the IntelliJ Platform (the host, which can't be had here): AnActionEvent with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

/** One invocation (or update) of an action: where it happens, the data around it and the presentation to fill. */
class AnActionEvent(
    val inputEvent: InputEvent?,
    val dataContext: DataContext,
    val place: String,
    val presentation: Presentation,
) {
    val project: Project?
        get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

    fun <T> getRequiredData(key: DataKey<T>): T =
        getData(key) ?: throw IllegalStateException("No ${key.name} in the data context of this action event ($place)")

    companion object {
        /** An event for [action] with a fresh copy of its template presentation. */
        @JvmStatic
        fun createFromAnAction(action: AnAction, inputEvent: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
            AnActionEvent(inputEvent, dataContext, place, action.templatePresentation.clone())
    }
}
