// Stand-in for the IntelliJ Platform (the host, which can't be had here): the VirtualFile of a file on disk
// (wraps a java.nio Path; equal by path; writes and deletes are told to LocalFileSystem's listeners).
package com.intellij.openapi.vfs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Wraps a disk path as a VirtualFile and answers through java.nio. Reading the content records the
 * file's stamp with LocalFileSystem. Writes, creates and deletes change the disk first, then
 * report to LocalFileSystem, whose listeners hear of them.
 */
class LocalVirtualFile internal constructor(val nioPath: Path) : VirtualFile() {
    override val name: String = nioPath.fileName?.toString() ?: nioPath.toString()
    override val path: String = nioPath.toString().replace(File.separatorChar, '/')
    override val isInLocalFileSystem: Boolean get() = true

    override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    override val isValid: Boolean get() = Files.exists(nioPath, LinkOption.NOFOLLOW_LINKS) || Files.exists(nioPath)

    override var isWritable: Boolean
        get() = Files.isWritable(nioPath)
        set(value) { nioPath.toFile().setWritable(value) }

    override val parent: VirtualFile?
        get() = nioPath.parent?.let { LocalFileSystem.getInstance().fileFor(it) }

    override val children: Array<VirtualFile>
        get() {
            if (!Files.isDirectory(nioPath)) return emptyArray()
            return try {
                Files.list(nioPath).use { s ->
                    s.sorted().map { LocalFileSystem.getInstance().fileFor(it) as VirtualFile }.toList().toTypedArray()
                }
            } catch (e: IOException) {
                emptyArray()
            }
        }

    override val length: Long get() = if (Files.isRegularFile(nioPath)) Files.size(nioPath) else 0L
    override val timeStamp: Long get() = runCatching { Files.getLastModifiedTime(nioPath).toMillis() }.getOrDefault(0L)

    @Volatile internal var writeCount = 0L
    override val modificationStamp: Long get() = timeStamp * 31 + length + writeCount

    override fun findChild(name: String): VirtualFile? {
        val child = nioPath.resolve(name)
        return if (Files.exists(child)) LocalFileSystem.getInstance().fileFor(child) else null
    }

    override fun contentsToByteArray(): ByteArray {
        if (isDirectory) throw IOException("$path is a directory")
        val bytes = Files.readAllBytes(nioPath)
        LocalFileSystem.getInstance().remember(this)
        return bytes
    }

    override val inputStream: java.io.InputStream get() = Files.newInputStream(nioPath)

    /**
     * Unlike the IntelliJ Platform, which requires a write action for this and the other changes
     * below, this stub checks for none.
     */
    override fun getOutputStream(requestor: Any?): OutputStream {
        if (isDirectory) throw IOException("$path is a directory")
        val file = this
        // The bytes reach the disk on close, and listeners hear of the change then.
        return object : ByteArrayOutputStream() {
            private var closed = false
            override fun close() {
                if (closed) return
                closed = true
                nioPath.parent?.let { Files.createDirectories(it) }
                Files.write(nioPath, toByteArray())
                writeCount++
                LocalFileSystem.getInstance().contentWritten(file, requestor)
            }
        }
    }

    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
        LocalFileSystem.getInstance().refreshFiles(listOf(this), recursive)
        postRunnable?.run()
    }

    override fun toNioPath(): Path = nioPath

    override fun delete(requestor: Any?) {
        if (Files.isDirectory(nioPath)) {
            Files.walk(nioPath).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        } else {
            Files.deleteIfExists(nioPath)
        }
        LocalFileSystem.getInstance().deleted(this, requestor)
    }

    override fun createChildData(requestor: Any?, name: String): VirtualFile {
        val child = nioPath.resolve(name)
        if (!Files.exists(child)) Files.createFile(child)
        return LocalFileSystem.getInstance().fileFor(child).also { LocalFileSystem.getInstance().created(it, requestor) }
    }

    override fun createChildDirectory(requestor: Any?, name: String): VirtualFile {
        val child = nioPath.resolve(name)
        Files.createDirectories(child)
        return LocalFileSystem.getInstance().fileFor(child).also { LocalFileSystem.getInstance().created(it, requestor) }
    }

    override fun equals(other: Any?): Boolean = other is LocalVirtualFile && other.path == path
    override fun hashCode(): Int = path.hashCode()
}
