// Stand-in for the IntelliJ Platform (the host, which can't be had here): a Project — a folder on
// disk with its own services, disposed when closed.
package com.intellij.standin

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

class ProjectImpl(val dir: Path) : UserDataHolderBase(), Project {
    internal val services = ServiceContainer(this, this)
    @Volatile private var disposed = false

    override val name: String = dir.fileName?.toString() ?: dir.toString()

    /** The project folder, with '/' separators as the IDE gives it. */
    override val basePath: String = dir.toString().replace('\\', '/')

    override val isOpen: Boolean get() = !disposed

    override val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())

    override fun <T : Any> getService(serviceClass: Class<T>): T =
        services.getService(serviceClass)
            ?: throw IllegalStateException("${serviceClass.name} is not a project service (no @Service, no projectService in plugin.xml)")

    override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.getServiceIfCreated(serviceClass)

    override val isDisposed: Boolean get() = disposed

    override fun dispose() {
        disposed = true
    }

    override fun toString(): String = "Project(name=$name, path=$basePath)"
}
