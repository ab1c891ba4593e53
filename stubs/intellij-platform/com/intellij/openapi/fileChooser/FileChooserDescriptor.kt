// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileChooserDescriptor with the members Cod3 calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** What a file chooser may pick (files, folders), its [title] and [description], and a file filter. */
open class FileChooserDescriptor(
    val isChooseFiles: Boolean,
    val isChooseFolders: Boolean,
) {
    var title: String? = null
    var description: String? = null
    private var fileFilter: ((VirtualFile) -> Boolean)? = null

    /** Only files passing [filter] are offered (folders stay visible for navigation). */
    fun withFileFilter(filter: (VirtualFile) -> Boolean): FileChooserDescriptor = apply { fileFilter = filter }

    /** Whether [file] passes the filter; a file the file system can't resolve passes when there is no filter. */
    internal fun accepts(file: File): Boolean {
        val filter = fileFilter ?: return true
        val vf = LocalFileSystem.getInstance().findFileByPath(file.absolutePath) ?: return false
        return filter(vf)
    }
}
