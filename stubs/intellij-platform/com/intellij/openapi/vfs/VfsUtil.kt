// Stand-in for the IntelliJ Platform (the host, which can't be had here): VfsUtil with the members Cod3 calls.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

object VfsUtil {
    @JvmStatic
    fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? =
        if (refreshIfNeeded) LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)
        else LocalFileSystem.getInstance().findFileByNioFile(file)

    @JvmStatic
    fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = findFile(file.toPath(), refreshIfNeeded)

    @JvmStatic
    fun loadText(file: VirtualFile): String = VfsUtilCore.loadText(file)

    /** Writes [text] into [file] (in the file's charset). */
    @JvmStatic
    fun saveText(file: VirtualFile, text: String) {
        file.setBinaryContent(text.toByteArray(file.charset))
    }

    /** Looks at the disk again for [files] (and below them when [recursive]); listeners hear of changes. */
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {
        LocalFileSystem.getInstance().refreshFiles(files.filterNotNull(), recursive)
    }

    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = VfsUtilCore.virtualToIoFile(file)
}
