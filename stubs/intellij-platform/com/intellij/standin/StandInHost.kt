// Stand-in for the IntelliJ Platform (the host, which can't be had here): the host's own machinery —
// reads META-INF/plugin.xml, creates the application and projects, runs the startup activities and
// keeps the state of every PersistentStateComponent.
package com.intellij.standin

import com.intellij.ide.ApplicationActivity
import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

class PluginDescriptor(
    val id: String,
    val name: String,
    val resourceBundle: String?,
    val extensions: List<Extension>,
    val actions: List<ActionDecl>,
    val version: String? = null,
    val vendor: String? = null,
) {
    /** Every extension with the given tag, e.g. "applicationService". */
    fun extensions(tag: String): List<Extension> = extensions.filter { it.tag == tag }
}

class Extension(val tag: String, val attributes: Map<String, String>) {
    operator fun get(name: String): String? = attributes[name]
    override fun toString(): String = "<$tag $attributes>"
}

/**
 * An `<action>` or `<group>` of plugin.xml. A `<separator/>` inside a group is a child with an empty id
 * and no class; a `<reference ref="X"/>` is a child with id X and no class. [attributes] holds every
 * attribute of the element (icon, popup, ...); [addToGroups] the group-id of each `<add-to-group>` and
 * [addToGroupAnchors] their anchors ("first", "last", "before", "after"; "last" when not given).
 */
class ActionDecl(
    val id: String,
    val className: String?,
    val text: String?,
    val description: String?,
    val isGroup: Boolean,
    val popup: Boolean,
    val children: List<ActionDecl>,
    val addToGroups: List<String>,
    val attributes: Map<String, String> = emptyMap(),
    val addToGroupAnchors: List<String> = emptyList(),
    val keyboardShortcuts: List<String> = emptyList(),
) {
    val isSeparator: Boolean get() = id.isEmpty() && className == null && !isGroup
    override fun toString(): String = if (isGroup) "group $id $children" else "action $id ($className)"
}

object StandInHost {
    private val log = Logger.getInstance(StandInHost::class.java)

    /** META-INF/plugin.xml read from the class path (an empty descriptor when there is none). */
    val plugin: PluginDescriptor by lazy { PluginXmlReader.readFromClassPath() }

    private val appLock = Any()
    @Volatile private var app: ApplicationImpl? = null
    @Volatile private var started = false
    private val projects = CopyOnWriteArrayList<ProjectImpl>()
    private val hookInstalled = java.util.concurrent.atomic.AtomicBoolean(false)

    /** The application; created on first use (startApplication also runs the application activities). */
    val application: Application
        get() = app ?: synchronized(appLock) {
            app ?: ApplicationImpl().also {
                app = it
                installShutdownHook()
            }
        }

    internal val applicationImpl: ApplicationImpl get() = application as ApplicationImpl

    /** Once: application, registry defaults, every `applicationActivity` of plugin.xml run. */
    fun startApplication() {
        synchronized(appLock) {
            if (started) return
            started = true
        }
        application
        com.intellij.openapi.util.registry.Registry.ensureLoaded()
        log.info("Stand-in host started: plugin ${plugin.id} (${plugin.name}), config ${com.intellij.openapi.application.PathManager.getConfigDir()}")
        val activities = plugin.extensions("applicationActivity").mapNotNull { it["implementation"] }
        runActivities("applicationActivity") {
            for (className in activities) {
                runCatching {
                    val activity = instantiate<ApplicationActivity>(className)
                    runBlocking { activity.execute() }
                }.onFailure { log.error("Application activity $className failed", it) }
            }
        }
    }

    /** Opens [dir] as a project (or returns it when already open) and runs every `postStartupActivity`. */
    fun openProject(dir: Path): Project {
        if (!started) startApplication()
        val normalized = dir.toAbsolutePath().normalize()
        projects.firstOrNull { it.dir == normalized && !it.isDisposed }?.let { return it }
        Files.createDirectories(normalized)
        val project = ProjectImpl(normalized)
        projects.add(project)
        log.info("Opened project ${project.name} at ${project.basePath}")
        val activities = plugin.extensions("postStartupActivity").mapNotNull { it["implementation"] } +
            plugin.extensions("backgroundPostStartupActivity").mapNotNull { it["implementation"] }
        runActivities("postStartupActivity") {
            for (className in activities) {
                if (project.isDisposed) break
                runCatching {
                    val activity = instantiate<ProjectActivity>(className, project)
                    runBlocking { activity.execute(project) }
                }.onFailure { log.error("Project activity $className failed", it) }
            }
        }
        return project
    }

    fun openProjects(): List<Project> = projects.filter { !it.isDisposed }

    /** Saves the project's state, disposes its services and forgets it. */
    fun closeProject(project: Project) {
        val impl = project as? ProjectImpl ?: return
        if (impl.isDisposed) return
        impl.services.saveStates()
        com.intellij.openapi.util.Disposer.dispose(impl)
        projects.remove(impl)
    }

    /**
     * Creates an instance of [className] with the class loader of the host: the constructor
     * (Project, CoroutineScope), (Project), (CoroutineScope) or () — the first that fits.
     */
    fun <T : Any> instantiate(className: String, project: Project? = null): T {
        val cls = Class.forName(className, true, StandInHost::class.java.classLoader)
        @Suppress("UNCHECKED_CAST")
        return ServiceContainer.construct(cls, project, null) as T
    }

    /** Persists every created PersistentStateComponent's state (application and open projects). */
    fun saveAll() {
        app?.services?.saveStates()
        for (p in projects) if (!p.isDisposed) p.services.saveStates()
    }

    /** Saves everything, disposes the projects and the application (used on exit). */
    fun shutdown() {
        saveAll()
        for (p in projects.toList()) closeProject(p)
        app?.let { com.intellij.openapi.util.Disposer.dispose(it) }
    }

    private fun installShutdownHook() {
        if (!hookInstalled.compareAndSet(false, true)) return
        Runtime.getRuntime().addShutdownHook(Thread({
            runCatching { saveAll() }.onFailure { System.err.println("Stand-in host: saving state failed: $it") }
        }, "stand-in-save-on-exit"))
    }

    /**
     * Runs suspend activities off the EDT (as the IDE does). The caller waits for them unless it is the
     * EDT itself, where waiting could block an activity that needs the EDT.
     */
    private fun runActivities(kind: String, body: () -> Unit) {
        val thread = Thread({ body() }, "stand-in-$kind")
        thread.isDaemon = true
        thread.start()
        if (!SwingUtilities.isEventDispatchThread()) thread.join()
    }

    internal fun scopeFor(owner: Any): CoroutineScope = ServiceContainer.newScope(owner.toString())
}
