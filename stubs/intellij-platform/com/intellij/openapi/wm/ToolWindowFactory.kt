// Stand-in for the IntelliJ Platform (the host, which can't be had here): ToolWindowFactory, the plug-in's side of a tool window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/**
 * Named by plugin.xml's toolWindow factoryClass. The host calls init() and shouldBeAvailable() when it
 * registers the tool window, and createToolWindowContent() the first time the window is shown.
 */
interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    fun shouldBeAvailable(project: Project): Boolean = true

    fun init(toolWindow: ToolWindow) {}
}
