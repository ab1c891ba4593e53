// Stand-in for the IntelliJ Platform (the host, which can't be had here): VfsUtilCore with the members Cod3 calls.
// Symbolic links to directories are not walked into (no loops).
package com.intellij.openapi.vfs

import com.intellij.openapi.roots.ContentIterator
import java.io.File
import java.nio.file.Files

object VfsUtilCore {
    /** Visits [root] and everything below it, depth first, directories before their entries. */
    @JvmStatic
    fun <T> visitChildrenRecursively(root: VirtualFile, visitor: VirtualFileVisitor<T>): Boolean {
        walk(root, visitor, 0)
        return true
    }

    private fun <T> walk(file: VirtualFile, visitor: VirtualFileVisitor<T>, depth: Int) {
        val skip = depth == 0 && visitor.skipRoot
        if (!skip && !visitor.visitFile(file)) return
        if (file.isDirectory && depth < visitor.maxDepth && !isLinkedDir(file)) {
            for (child in file.children) walk(child, visitor, depth + 1)
        }
        if (!skip) visitor.afterChildrenVisited(file)
    }

    private fun isLinkedDir(file: VirtualFile): Boolean =
        file is LocalVirtualFile && Files.isSymbolicLink(file.nioPath)

    /**
     * Calls [iterator] for [root] and every file and folder below it; a folder [filter] rejects is
     * skipped with what is below it. The iterator returning false ends the whole walk (ContentIterator's
     * contract: "no further processing needed"); the result is then false.
     */
    @JvmStatic
    fun iterateChildrenRecursively(root: VirtualFile, filter: VirtualFileFilter?, iterator: ContentIterator): Boolean {
        if (filter != null && !filter.accept(root)) return true
        if (!iterator.processFile(root)) return false
        if (root.isDirectory && !isLinkedDir(root)) {
            for (child in root.children) {
                if (!iterateChildrenRecursively(child, filter, iterator)) return false
            }
        }
        return true
    }

    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)

    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = File(file.path)

    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
        var current: VirtualFile? = if (strict) file.parent else file
        while (current != null) {
            if (current == ancestor) return true
            current = current.parent
        }
        return false
    }

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
        val base = ancestor.path.trimEnd('/')
        return when {
            file.path == base -> ""
            file.path.startsWith("$base/") -> file.path.substring(base.length + 1)
            else -> null
        }
    }
}
