// Stand-in for the IntelliJ Platform (the host, which can't be had here): CodeStyleManager with the members Cod3 calls.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.concurrent.ConcurrentHashMap

/** Reformats code. The stand-in knows no language's code style, so reformat leaves the text as it is. */
class CodeStyleManager private constructor(val project: Project) {
    fun reformat(element: PsiElement): PsiElement = element

    companion object {
        private val managers = ConcurrentHashMap<Project, CodeStyleManager>()

        @JvmStatic
        fun getInstance(project: Project): CodeStyleManager = managers.computeIfAbsent(project) { CodeStyleManager(it) }
    }
}
