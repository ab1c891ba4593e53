// Stand-in for the IntelliJ Platform (the host, which can't be had here): Diff with the members Cod3 calls —
// a line diff (longest common subsequence) given as a chain of changes.
package com.intellij.util.diff

object Diff {
    /**
     * One changed hunk: [deleted] lines from line0 of the first text replaced by [inserted] lines at line1
     * of the second; [link] is the next hunk.
     */
    class Change(
        @JvmField val line0: Int,
        @JvmField val line1: Int,
        @JvmField val deleted: Int,
        @JvmField val inserted: Int,
        @JvmField var link: Change?,
    ) {
        override fun toString(): String = "change[inserted=$inserted, deleted=$deleted, line0=$line0, line1=$line1]"
    }

    /** The hunks that turn [objects1] into [objects2], or null when they are equal. */
    @JvmStatic
    fun <T> buildChanges(objects1: Array<T>, objects2: Array<T>): Change? {
        // Common head and tail are cut first, so the table only covers the changed middle.
        var start = 0
        while (start < objects1.size && start < objects2.size && objects1[start] == objects2[start]) start++
        var end1 = objects1.size
        var end2 = objects2.size
        while (end1 > start && end2 > start && objects1[end1 - 1] == objects2[end2 - 1]) { end1--; end2-- }
        val n = end1 - start
        val m = end2 - start
        if (n == 0 && m == 0) return null

        // lcs[i][j] = length of the LCS of a[i..] and b[j..]
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                lcs[i][j] = if (objects1[start + i] == objects2[start + j]) lcs[i + 1][j + 1] + 1
                else maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        var head: Change? = null
        var tail: Change? = null
        fun add(l0: Int, l1: Int, del: Int, ins: Int) {
            if (del == 0 && ins == 0) return
            val c = Change(start + l0, start + l1, del, ins, null)
            if (tail == null) head = c else tail!!.link = c
            tail = c
        }
        var i = 0
        var j = 0
        var hunkI = 0
        var hunkJ = 0
        while (i < n || j < m) {
            if (i < n && j < m && objects1[start + i] == objects2[start + j]) {
                add(hunkI, hunkJ, i - hunkI, j - hunkJ)
                i++; j++
                hunkI = i; hunkJ = j
            } else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                j++
            } else {
                i++
            }
        }
        add(hunkI, hunkJ, i - hunkI, j - hunkJ)
        return head
    }
}
