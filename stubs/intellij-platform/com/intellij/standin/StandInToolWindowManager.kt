// Stand-in for the IntelliJ Platform (the host, which can't be had here): a project's ToolWindowManager.
package com.intellij.standin

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.util.WeakHashMap

/**
 * Registers a project's tool windows from plugin.xml's toolWindow extensions (id, factoryClass,
 * anchor, icon): makes the window, the factory (StandInHost.instantiate), calls init() and
 * shouldBeAvailable(). The contents come on the first show.
 */
class StandInToolWindowManager private constructor(private val project: Project) : ToolWindowManager() {
    private val log = Logger.getInstance(StandInToolWindowManager::class.java)
    private val windows = LinkedHashMap<String, StandInToolWindow>()

    private fun registerFromPlugin() {
        for (extension in StandInHost.plugin.extensions.filter { it.tag == "toolWindow" }) {
            val id = extension.attributes["id"] ?: continue
            val factoryClass = extension.attributes["factoryClass"]
            val factory = runCatching { factoryClass?.let { StandInHost.instantiate<ToolWindowFactory>(it, project) } }
                .onFailure { log.error("Tool window $id: factory $factoryClass could not be created", it) }
                .getOrElse { continue }
            val window = StandInToolWindow(id, project, ToolWindowAnchor.fromText(extension.attributes["anchor"]), factory)
            windows[id] = window
            // An icon given as a resource path; platform icon names (AllIcons...) are left out.
            extension.attributes["icon"]?.takeIf { it.startsWith("/") }?.let { path ->
                window.icon = IconLoader.findIcon(path, StandInToolWindowManager::class.java.classLoader)
            }
            runCatching {
                factory?.init(window)
                window.isAvailable = factory?.shouldBeAvailable(project) ?: true
            }.onFailure { log.error("Tool window $id: init failed", it) }
        }
    }

    override fun getToolWindow(id: String?): ToolWindow? = windows[id]

    /** The registered windows, in plugin.xml order. */
    val toolWindows: List<StandInToolWindow>
        get() = windows.values.toList()

    companion object {
        private val managers = WeakHashMap<Project, StandInToolWindowManager>()

        @JvmStatic
        fun forProject(project: Project): StandInToolWindowManager = synchronized(managers) {
            managers[project]?.let { return it }
            // Stored before the factories run, so a factory asking for the manager gets this one.
            val manager = StandInToolWindowManager(project)
            managers[project] = manager
            manager.registerFromPlugin()
            manager
        }
    }
}
