// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiManager with the members Cod3 calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** Gives the PsiFile of a file of the project. */
class PsiManager private constructor(val project: Project) {
    /** The file's PsiFile; null for folders, binary and missing files. */
    fun findFile(file: VirtualFile): PsiFile? {
        if (file.isDirectory || !file.isValid || file.fileType.isBinary) return null
        return PsiFile(project, file)
    }

    companion object {
        private val managers = ConcurrentHashMap<Project, PsiManager>()

        @JvmStatic
        fun getInstance(project: Project): PsiManager = managers.computeIfAbsent(project) { PsiManager(it) }
    }
}
