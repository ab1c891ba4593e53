/*
 * Orders virtual files by name regardless of letter case, lowercasing both names and comparing the
 * results as plain strings.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.intellij.openapi.vfs.VirtualFile

import java.util.Comparator

class FolderItemNameComparator : Comparator<VirtualFile> {
    override fun compare(a: VirtualFile, b: VirtualFile): Int {
        val nameA = a.name.lowercase()
        val nameB = b.name.lowercase()
        return compareValues(nameA, nameB)
    }
}
