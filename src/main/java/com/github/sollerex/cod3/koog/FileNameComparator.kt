/*
 * Orders files by name alone, ignoring letter case; parent directories are not compared.
 */
package com.github.sollerex.cod3.koog

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aName = a.name.lowercase()
        val bName = b.name.lowercase()
        return compareValues(aName, bName)
    }
}
