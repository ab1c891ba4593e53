// Stand-in for the IntelliJ Platform (the host, which can't be had here): OpenFileDescriptor with the members Cod3 calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A file and a place in it (an offset, or a zero-based line and column) to open an editor at. */
class OpenFileDescriptor private constructor(
    val project: Project,
    val file: VirtualFile,
    /** -1 when the place is given by line and column. */
    val offset: Int,
    val line: Int,
    val column: Int,
) {
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, offset, -1, -1)

    constructor(project: Project, file: VirtualFile, logicalLine: Int, logicalColumn: Int) :
        this(project, file, -1, logicalLine, logicalColumn)

    constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)

    /** Opens the file in an editor tab and moves the caret to the place. */
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
    }
}
