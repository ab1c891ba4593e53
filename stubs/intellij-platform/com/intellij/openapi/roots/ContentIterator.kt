// Stand-in for the IntelliJ Platform (the host, which can't be had here): ContentIterator, the callback of
// VfsUtilCore.iterateChildrenRecursively (return false to stop / skip).
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
    fun processFile(fileOrDir: VirtualFile): Boolean
}
