// Stand-in for the IntelliJ Platform (the host, which can't be had here): VirtualFile with the members Cod3 calls.
// Files on disk are LocalVirtualFile (one instance per path, from LocalFileSystem); in-memory files are
// LightVirtualFile.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths

abstract class VirtualFile : UserDataHolderBase() {
    abstract val name: String

    /** The path with '/' separators. */
    abstract val path: String

    open val url: String get() = "file://$path"
    open val presentableUrl: String get() = path
    open val canonicalPath: String? get() = path
    abstract val isDirectory: Boolean
    abstract val parent: VirtualFile?

    /** The entries of a directory (sorted by name); empty for a file. */
    abstract val children: Array<VirtualFile>
    abstract val isValid: Boolean
    open var isWritable: Boolean = true
    abstract val length: Long
    abstract val timeStamp: Long

    /** Changes whenever the content changes. */
    abstract val modificationStamp: Long
    open val isInLocalFileSystem: Boolean get() = false
    open var charset: Charset = StandardCharsets.UTF_8

    /** The part after the last '.', or null when the name has none. */
    open val extension: String?
        get() = name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.substring(it + 1) }

    open val nameWithoutExtension: String
        get() = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(0, it) } ?: name

    open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFile(this)

    @Throws(IOException::class)
    abstract fun contentsToByteArray(): ByteArray

    open val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())

    @Throws(IOException::class)
    abstract fun getOutputStream(requestor: Any?): OutputStream

    @Throws(IOException::class)
    open fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
        getOutputStream(requestor)

    @Throws(IOException::class)
    open fun setBinaryContent(content: ByteArray) {
        getOutputStream(this).use { it.write(content) }
    }

    @Throws(IOException::class)
    open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long, requestor: Any?) {
        getOutputStream(requestor).use { it.write(content) }
    }

    /** Looks for changes made on disk outside the VFS (listeners of LocalFileSystem hear of them). */
    open fun refresh(asynchronous: Boolean, recursive: Boolean) = refresh(asynchronous, recursive, null)

    open fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
        postRunnable?.run()
    }

    open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

    open fun findFileByRelativePath(relPath: String): VirtualFile? {
        var current: VirtualFile? = this
        for (part in relPath.split('/', '\\')) {
            if (current == null) return null
            current = when (part) {
                "", "." -> current
                ".." -> current.parent
                else -> current.findChild(part)
            }
        }
        return current
    }

    open fun exists(): Boolean = isValid

    open fun toNioPath(): Path = Paths.get(path)

    @Throws(IOException::class)
    open fun delete(requestor: Any?) {
        throw IOException("$path can't be deleted")
    }

    @Throws(IOException::class)
    open fun createChildData(requestor: Any?, name: String): VirtualFile = throw IOException("$path can't hold files")

    @Throws(IOException::class)
    open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw IOException("$path can't hold folders")

    override fun toString(): String = url
}
