// Stand-in for the IntelliJ Platform (the host, which can't be had here): ToolWindowManager with the members Cod3 calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.standin.StandInToolWindowManager

/** A project's tool windows (plugin.xml's toolWindow extensions, registered on first use), by id. */
abstract class ToolWindowManager {
    abstract fun getToolWindow(id: String?): ToolWindow?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = StandInToolWindowManager.forProject(project)
    }
}
