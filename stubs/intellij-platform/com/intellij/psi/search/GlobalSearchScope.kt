// Stand-in for the IntelliJ Platform (the host, which can't be had here): GlobalSearchScope with the members Cod3 calls.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths

/** A set of files to search: projectScope is the files under the project folder. */
abstract class GlobalSearchScope {
    /** The folders whose files the scope holds. */
    internal abstract val roots: List<Path>

    open fun contains(file: VirtualFile): Boolean {
        val path = runCatching { Paths.get(file.path).toAbsolutePath().normalize() }.getOrNull() ?: return false
        return roots.any { path.startsWith(it) }
    }

    companion object {
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = object : GlobalSearchScope() {
            override val roots: List<Path> =
                listOfNotNull(project.basePath?.let { Paths.get(it).toAbsolutePath().normalize() })
        }
    }
}
