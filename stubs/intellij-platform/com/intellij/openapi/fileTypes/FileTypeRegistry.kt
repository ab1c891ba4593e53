// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileTypeRegistry with the members Cod3 calls.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile

abstract class FileTypeRegistry {
    abstract val registeredFileTypes: Array<FileType>
    abstract fun getFileTypeByFile(file: VirtualFile): FileType
    abstract fun getFileTypeByFileName(fileName: String): FileType
    abstract fun getFileTypeByExtension(extension: String): FileType
    abstract fun findFileTypeByName(fileTypeName: String): FileType?

    companion object {
        @JvmStatic fun getInstance(): FileTypeRegistry = FileTypeManager.getInstance()
    }
}
