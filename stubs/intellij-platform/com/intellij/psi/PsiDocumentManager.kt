// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiDocumentManager with the members Cod3 calls.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Links PsiFiles and documents. The stand-in's PsiFile reads its document's text directly, so there
 * is nothing to commit.
 */
class PsiDocumentManager private constructor(val project: Project) {
    fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

    fun commitDocument(document: Document) {}

    fun doPostponedOperationsAndUnblockDocument(document: Document) {}

    companion object {
        private val managers = ConcurrentHashMap<Project, PsiDocumentManager>()

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = managers.computeIfAbsent(project) { PsiDocumentManager(it) }
    }
}
