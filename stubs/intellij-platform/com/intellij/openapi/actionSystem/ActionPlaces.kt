// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionPlaces with the places Cod3 and the stand-in IDE pass.
package com.intellij.openapi.actionSystem

/** Names of the places an action is shown in; they reach the action as AnActionEvent.place. */
object ActionPlaces {
    const val UNKNOWN: String = "unknown"
    const val MAIN_MENU: String = "MainMenu"
    const val POPUP: String = "popup"
    const val TOOLWINDOW_TITLE: String = "ToolwindowTitle"
    const val EDITOR_FLOATING_TOOLBAR: String = "EditorFloatingToolbar"
}
