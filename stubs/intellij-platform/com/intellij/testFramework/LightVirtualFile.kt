// Stand-in for the IntelliJ Platform (the host, which can't be had here): LightVirtualFile with the members Cod3 calls —
// a file held in memory (no parent, no disk); its text is [content].
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps a file's text in memory and derives its bytes, length and output stream from it; each
 * setContent, including closing an output stream, takes a new modification stamp from a shared
 * counter and refreshes the time stamp.
 */
open class LightVirtualFile(
    private var fileName: String,
    private val assignedFileType: FileType?,
    text: CharSequence,
) : VirtualFile() {

    constructor() : this("", null, "")
    constructor(name: String) : this(name, null, "")
    constructor(name: String, content: CharSequence) : this(name, null, content)

    @Volatile var content: CharSequence = text
        private set

    @Volatile private var stamp = counter.incrementAndGet()
    @Volatile private var time = System.currentTimeMillis()
    @Volatile var isValidFlag = true

    override val name: String get() = fileName
    override val path: String get() = "/$fileName"
    override val url: String get() = "mock://$path"
    override val isDirectory: Boolean get() = false
    override val parent: VirtualFile? get() = null
    override val children: Array<VirtualFile> get() = emptyArray()
    override val isValid: Boolean get() = isValidFlag
    override val length: Long get() = contentsToByteArray().size.toLong()
    override val timeStamp: Long get() = time
    override val modificationStamp: Long get() = stamp

    override val fileType: FileType
        get() = assignedFileType ?: FileTypeManager.getInstance().getFileTypeByFileName(fileName)

    fun rename(requestor: Any?, newName: String) {
        fileName = newName
    }

    fun setContent(requestor: Any?, content: CharSequence, fireEvent: Boolean) {
        this.content = content
        stamp = counter.incrementAndGet()
        time = System.currentTimeMillis()
    }

    override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)

    override fun getOutputStream(requestor: Any?): OutputStream {
        if (!isWritable) throw IOException("$fileName is read-only")
        return object : ByteArrayOutputStream() {
            override fun close() {
                setContent(requestor, String(toByteArray(), charset), true)
            }
        }
    }

    override fun delete(requestor: Any?) {
        isValidFlag = false
    }

    override fun toString(): String = "LightVirtualFile: $path"

    private companion object {
        val counter = AtomicLong()
    }
}
