/*
 * Compares virtual files by their lowercased names, giving a case-insensitive alphabetical order
 * as plain string comparison.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.intellij.openapi.vfs.VirtualFile

import java.util.Comparator

class FolderItemNameComparator2 : Comparator<VirtualFile> {
    override fun compare(a: VirtualFile, b: VirtualFile): Int {
        val nameA = a.name.lowercase()
        val nameB = b.name.lowercase()
        return compareValues(nameA, nameB)
    }
}
