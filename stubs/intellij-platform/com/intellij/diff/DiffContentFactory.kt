// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffContentFactory with the members Cod3 calls.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.standin.StandInDiffContent

/** Makes the sides of a diff: from a text, or from a file (its open document's text if it has one, else its saved text). */
abstract class DiffContentFactory {

    abstract fun create(text: String): DiffContent

    abstract fun create(project: Project?, file: VirtualFile): DiffContent

    companion object {
        private val instance: DiffContentFactory = object : DiffContentFactory() {
            override fun create(text: String): DiffContent = StandInDiffContent(null) { text }

            override fun create(project: Project?, file: VirtualFile): DiffContent = StandInDiffContent(file.name) {
                FileDocumentManager.getInstance().getDocument(file)?.text ?: VfsUtil.loadText(file)
            }
        }

        @JvmStatic
        fun getInstance(): DiffContentFactory = instance
    }
}
