// Stand-in for the IntelliJ Platform (the host, which can't be had here): LocalFileSystem with the members Cod3 calls.
// One VirtualFile instance per path. Listeners (addListener, used by the stand-in's editor parts) hear of
// content written through the VFS, of files created or deleted, and of changes on disk found by a refresh
// (for files whose content was read through the VFS).
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.io.File
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LocalFileSystem private constructor() {

    enum class ChangeKind { CONTENT, CREATED, DELETED }

    fun interface Listener {
        /** [requestor] is what the writer passed (null for changes found on disk). */
        fun fileChanged(file: VirtualFile, kind: ChangeKind, requestor: Any?)
    }

    private val files = ConcurrentHashMap<String, LocalVirtualFile>()
    /** Timestamp and length last seen for files whose content went through the VFS. */
    private val seen = ConcurrentHashMap<String, Pair<Long, Long>>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener, parentDisposable: Disposable?) {
        listeners.add(listener)
        if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun findFileByPath(path: String): VirtualFile? {
        val p = toPath(path) ?: return null
        return if (Files.exists(p)) fileFor(p) else null
    }

    fun refreshAndFindFileByPath(path: String): VirtualFile? {
        val file = findFileByPath(path) ?: return null
        refreshFiles(listOf(file), false)
        return file
    }

    fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())
    fun refreshAndFindFileByIoFile(file: File): VirtualFile? = refreshAndFindFileByPath(file.absolutePath)
    fun findFileByNioFile(path: Path): VirtualFile? = if (Files.exists(path)) fileFor(path) else null
    fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = refreshAndFindFileByPath(path.toString())

    /** Re-reads the state on disk of the given files (and, when [recursive], of the files below them). */
    fun refreshFiles(files: Iterable<VirtualFile>, recursive: Boolean = true) {
        for (file in files) {
            val root = file.path
            val paths = if (file.isDirectory || !file.isValid) {
                if (recursive || !file.isValid) seen.keys.filter { it == root || it.startsWith("$root/") } else emptyList()
            } else listOf(root)
            for (p in paths) checkForChange(p)
        }
    }

    private fun checkForChange(path: String) {
        val before = seen[path] ?: return
        val file = this.files[path] ?: return
        val nio = file.nioPath
        if (!Files.exists(nio)) {
            seen.remove(path)
            fire(file, ChangeKind.DELETED, null)
            return
        }
        val now = stamp(nio)
        if (now != before) {
            seen[path] = now
            file.writeCount++
            fire(file, ChangeKind.CONTENT, null)
        }
    }

    internal fun fileFor(path: Path): LocalVirtualFile {
        val normalized = path.toAbsolutePath().normalize()
        val key = normalized.toString().replace(File.separatorChar, '/')
        return files.computeIfAbsent(key) { LocalVirtualFile(normalized) }
    }

    internal fun remember(file: LocalVirtualFile) {
        seen[file.path] = stamp(file.nioPath)
    }

    internal fun contentWritten(file: LocalVirtualFile, requestor: Any?) {
        remember(file)
        fire(file, ChangeKind.CONTENT, requestor)
    }

    internal fun created(file: LocalVirtualFile, requestor: Any?) = fire(file, ChangeKind.CREATED, requestor)

    internal fun deleted(file: LocalVirtualFile, requestor: Any?) {
        seen.keys.removeIf { it == file.path || it.startsWith(file.path + "/") }
        fire(file, ChangeKind.DELETED, requestor)
    }

    private fun stamp(p: Path): Pair<Long, Long> = runCatching {
        Files.getLastModifiedTime(p).toMillis() to Files.size(p)
    }.getOrDefault(0L to -1L)

    private fun fire(file: VirtualFile, kind: ChangeKind, requestor: Any?) {
        for (l in listeners) {
            runCatching { l.fileChanged(file, kind, requestor) }
        }
    }

    private fun toPath(path: String): Path? = try {
        if (path.isBlank()) null else Paths.get(path.removePrefix("file://"))
    } catch (e: InvalidPathException) {
        null
    }

    companion object {
        private val INSTANCE = LocalFileSystem()

        @JvmStatic fun getInstance(): LocalFileSystem = INSTANCE
    }
}
