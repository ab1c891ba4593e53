// Stand-in for the IntelliJ Platform (the host, which can't be had here): VirtualFileVisitor with the members Cod3 calls.
// visitFile returning false for a directory skips what is below it.
package com.intellij.openapi.vfs

abstract class VirtualFileVisitor<T>(vararg options: Option) {
    class Option private constructor(internal val name: String, internal val depth: Int = -1) {
        companion object {
            @JvmField val NO_FOLLOW_SYMLINKS = Option("NO_FOLLOW_SYMLINKS")
            @JvmField val SKIP_ROOT = Option("SKIP_ROOT")
            @JvmField val ONE_LEVEL_DEEP = Option("ONE_LEVEL_DEEP", 1)
            @JvmStatic fun limit(maxDepth: Int): Option = Option("limit", maxDepth)
        }
    }

    internal val skipRoot: Boolean = options.any { it === Option.SKIP_ROOT }
    internal val maxDepth: Int = options.map { it.depth }.filter { it >= 0 }.minOrNull() ?: Int.MAX_VALUE

    open fun visitFile(file: VirtualFile): Boolean = true
    open fun afterChildrenVisited(file: VirtualFile) {}
}
