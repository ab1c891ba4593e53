// Stand-in for the IntelliJ Platform (the host, which can't be had here): ProjectRootManager with the members Cod3 calls.
// The content root is the project folder; source roots are the conventional source folders found in it
// (src/main/<lang>, src/test/<lang>, else src).
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class ProjectRootManager private constructor(private val project: Project) {

    val contentRoots: Array<VirtualFile>
        get() = listOfNotNull(base()?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }).toTypedArray()

    val contentSourceRoots: Array<VirtualFile>
        get() {
            val base = base() ?: return emptyArray()
            val found = mutableListOf<Path>()
            for (set in listOf("main", "test")) {
                val dir = base.resolve("src").resolve(set)
                if (Files.isDirectory(dir)) {
                    Files.list(dir).use { s -> s.filter { Files.isDirectory(it) }.sorted().forEach { found.add(it) } }
                }
            }
            if (found.isEmpty() && Files.isDirectory(base.resolve("src"))) found.add(base.resolve("src"))
            return found.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toTypedArray()
        }

    private fun base(): Path? = project.basePath?.let { Paths.get(it) }?.takeIf { Files.isDirectory(it) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
    }
}
