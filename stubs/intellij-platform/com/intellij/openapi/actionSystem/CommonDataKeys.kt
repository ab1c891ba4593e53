// Stand-in for the IntelliJ Platform (the host, which can't be had here): CommonDataKeys with the keys Cod3 reads.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object CommonDataKeys {
    @JvmField
    val PROJECT: DataKey<Project> = DataKey.create("project")

    @JvmField
    val EDITOR: DataKey<Editor> = DataKey.create("editor")

    @JvmField
    val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}
