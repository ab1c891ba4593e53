// Stand-in for the IntelliJ Platform (the host, which can't be had here): VirtualFileWrapper, the result of a save dialog.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A chosen file on disk that may not exist yet. */
class VirtualFileWrapper(val file: File) {
    /** The existing file as a VirtualFile, or null when it does not exist. */
    val virtualFile: VirtualFile?
        get() = getVirtualFile(false)

    /** The file as a VirtualFile; with [createIfNotExist] an empty file (and its folders) is created first. */
    fun getVirtualFile(createIfNotExist: Boolean): VirtualFile? {
        if (!file.exists()) {
            if (!createIfNotExist) return null
            file.absoluteFile.parentFile?.mkdirs()
            if (!file.createNewFile() && !file.exists()) return null
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(file.absolutePath)
    }
}
