// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditorProvider with the members Cod3 implements.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Extension (plugin.xml fileEditorProvider): makes the FileEditor for the files it accepts.
 * FileEditorManager asks every provider when it opens a file.
 */
interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean

    fun createEditor(project: Project, file: VirtualFile): FileEditor

    /** A name unique among providers. */
    fun getEditorTypeId(): String

    fun getPolicy(): FileEditorPolicy
}
