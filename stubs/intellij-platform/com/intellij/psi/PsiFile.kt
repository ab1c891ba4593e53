// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiFile with the members Cod3 calls.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * The syntax tree of a file. The stand-in's is plain: the file's text (its document's when the file
 * has one open, else the file on disk) and no children.
 */
open class PsiFile internal constructor(
    val project: Project,
    val virtualFile: VirtualFile,
) : PsiNamedElement {
    override val name: String get() = virtualFile.name

    val fileType: FileType get() = virtualFile.fileType

    override val text: String
        get() = FileDocumentManager.getInstance().getDocument(virtualFile)?.text
            ?: runCatching { VfsUtil.loadText(virtualFile) }.getOrDefault("")

    override val textOffset: Int get() = 0
    override val containingFile: PsiFile get() = this
    override val children: Array<PsiElement> get() = emptyArray()

    override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)

    override fun equals(other: Any?): Boolean = other is PsiFile && other.virtualFile == virtualFile && other.project == project
    override fun hashCode(): Int = virtualFile.hashCode()
    override fun toString(): String = "PsiFile:$name"
}
