// Stand-in for the IntelliJ Platform (the host, which can't be had here): VirtualFileFilter, the filter of
// VfsUtilCore.iterateChildrenRecursively.
package com.intellij.openapi.vfs

fun interface VirtualFileFilter {
    fun accept(file: VirtualFile): Boolean
}
