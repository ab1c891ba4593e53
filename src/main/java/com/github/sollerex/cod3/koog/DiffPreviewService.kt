/*
 * Compares two versions of a text line by line and renders the difference as a unified diff, a
 * plain +/- list, a count summary, a chat-ready Markdown block, a two-column text table or an IDE
 * diff window. Each text renderer splits both texts with lines() and reaches findChanges, which
 * walks the matched index pairs from longestCommonSubsequence and turns each gap between matches
 * into a DiffChange. computeHunks adds surrounding old-file context to each change for the unified
 * format, and formatForChat combines calculateSummary with generateSimpleDiff. No state is kept
 * between calls beyond the project the service was created for.
 */
package com.github.sollerex.cod3.koog

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Service for generating and managing diff previews of file changes.
 * Provides unified, simple and side-by-side diff views.
 */
@Service(Service.Level.PROJECT)
class DiffPreviewService(private val project: Project) {

    private val logger = Logger.getInstance(DiffPreviewService::class.java)

    companion object {
        // CONTEXT_LINES is the default number of unchanged old lines shown around each change by
        // generateUnifiedDiff; MAX_DIFF_LINES is the default cap on -/+ lines printed by
        // generateSimpleDiff, and so also by formatForChat.
        const val CONTEXT_LINES = 3
        const val MAX_DIFF_LINES = 200

        // Returns the instance the platform keeps for this project, as declared by the
        // project-level @Service annotation.
        fun getInstance(project: Project): DiffPreviewService {
            return project.getService(DiffPreviewService::class.java)
        }
    }

    /**
     * Represents a change in the diff
     */
    data class DiffChange(
        val type: ChangeType,
        val oldStart: Int,
        val oldEnd: Int,
        val newStart: Int,
        val newEnd: Int,
        val oldLines: List<String>,
        val newLines: List<String>
    )

    /**
     * Chosen by findChanges from which side of a change is empty: INSERT has no old lines, DELETE
     * has no new lines and CHANGE has both. In DiffChange the start fields are 0-based and
     * inclusive and the end fields exclusive.
     */
    enum class ChangeType {
        INSERT, DELETE, CHANGE
    }

    /**
     * Represents a summary of changes
     */
    data class DiffSummary(
        val additions: Int,
        val deletions: Int,
        val changes: Int,
        val hunks: Int
    ) {
        /**
         * For example additions 3, deletions 1, changes 1 and hunks 2 give "+3 -1 (~1 in 2
         * hunks)".
         */
        fun format(): String {
            return "+$additions -$deletions (~$changes in $hunks hunks)"
        }
    }

    /**
     * Generates a unified diff string between old and new content
     */
    fun generateUnifiedDiff(
        filePath: String,
        oldContent: String,
        newContent: String,
        contextLines: Int = CONTEXT_LINES
    ): String {
        // lines() splits on \n, \r\n and \r, and an empty string yields one empty line, so
        // comparing "" with "a" reports a one-line CHANGE rather than a pure insert.
        val oldLines = oldContent.lines()
        val newLines = newContent.lines()
        
        val hunks = computeHunks(oldLines, newLines, contextLines)
        if (hunks.isEmpty()) {
            return "No changes."
        }
        
        val result = StringBuilder()
        
        // Header
        result.appendLine("--- a/$filePath")
        result.appendLine("+++ b/$filePath")
        
        // Hunks
        for (hunk in hunks) {
            // Starts are stored 0-based and printed 1-based, so a hunk whose context begins at old
            // index 2 prints as -3.
            result.appendLine("@@ -${hunk.oldStart + 1},${hunk.oldCount} +${hunk.newStart + 1},${hunk.newCount} @@")
            for (line in hunk.lines) {
                result.appendLine(line)
            }
        }
        
        // trimEnd drops the newline left by the last appendLine.
        return result.toString().trimEnd()
    }

    /**
     * Generates a simple diff view without unified format
     */
    fun generateSimpleDiff(oldContent: String, newContent: String, maxLines: Int = MAX_DIFF_LINES): String {
        val oldLines = oldContent.lines()
        val newLines = newContent.lines()
        val changes = findChanges(oldLines, newLines)
        
        if (changes.isEmpty()) {
            return "No changes detected."
        }
        
        val result = StringBuilder()
        // lineCount counts only the - and + lines; the blank separators between changes do not
        // count toward maxLines.
        var lineCount = 0
        var truncated = false
        
        for ((index, change) in changes.withIndex()) {
            // Inner loops stop at the limit, and this check stops before the next change; the
            // marker is printed after the loop.
            if (lineCount >= maxLines) {
                truncated = true
                break
            }
            
            // Show removed lines
            for (line in change.oldLines) {
                // With maxLines 2 and a change of one removed and two added lines, the output is
                // -old and +first, then the second added line finds the limit reached and sets
                // truncated.
                if (lineCount >= maxLines) { truncated = true; break }
                result.appendLine("-$line")
                lineCount++
            }
            
            // Show added lines
            for (line in change.newLines) {
                if (lineCount >= maxLines) { truncated = true; break }
                result.appendLine("+$line")
                lineCount++
            }
            
            // The separator goes between changes but not after the last one.
            if (index < changes.size - 1) {
                result.appendLine("")
            }
        }
        
        // truncated stays false when the last printed line reaches maxLines exactly and no lines
        // are left.
        if (truncated) {
            result.appendLine("... (more changes)")
        }
        
        return result.toString().trimEnd()
    }

    /**
     * Calculates a summary of changes between two contents
     */
    fun calculateSummary(oldContent: String, newContent: String): DiffSummary {
        val oldLines = oldContent.lines()
        val newLines = newContent.lines()
        val changes = findChanges(oldLines, newLines)
        
        var additions = 0
        var deletions = 0
        var modified = 0
        
        // Replaced lines count on both sides, so changing a,b,c to a,x,c gives additions 1,
        // deletions 1, modified 1 and one hunk.
        for (change in changes) {
            additions += change.newLines.size
            deletions += change.oldLines.size
            // modified counts only changes with lines on both sides, which are the CHANGE ones.
            if (change.oldLines.isNotEmpty() && change.newLines.isNotEmpty()) {
                modified++
            }
        }
        
        return DiffSummary(
            additions = additions,
            deletions = deletions,
            changes = modified,
            hunks = changes.size
        )
    }

    /**
     * Finds changes between two lists of lines using a simple algorithm
     */
    private fun findChanges(oldLines: List<String>, newLines: List<String>): List<DiffChange> {
        val changes = mutableListOf<DiffChange>()
        
        // Use a simple LCS-based algorithm to find changes
        val lcs = longestCommonSubsequence(oldLines, newLines)
        
        var oldIdx = 0
        var newIdx = 0
        
        // Each matched pair anchors one unchanged line; the lines of either list between the
        // previous anchor and this one are collected as one change.
        for ((lcsOldIdx, lcsNewIdx) in lcs) {
            // Collect changes before this common sequence
            val deletedLines = mutableListOf<String>()
            val addedLines = mutableListOf<String>()
            
            while (oldIdx < lcsOldIdx) {
                deletedLines.add(oldLines[oldIdx])
                oldIdx++
            }
            while (newIdx < lcsNewIdx) {
                addedLines.add(newLines[newIdx])
                newIdx++
            }
            
            if (deletedLines.isNotEmpty() || addedLines.isNotEmpty()) {
                // Indices are derived after collection: for old a,b,c and new a,x,y,c the anchor
                // (2,3) collects b and x,y, giving a CHANGE with old 1 until 2 and new 1 until 3.
                changes.add(DiffChange(
                    type = when {
                        deletedLines.isEmpty() -> ChangeType.INSERT
                        addedLines.isEmpty() -> ChangeType.DELETE
                        else -> ChangeType.CHANGE
                    },
                    oldStart = oldIdx - deletedLines.size,
                    oldEnd = oldIdx,
                    newStart = newIdx - addedLines.size,
                    newEnd = newIdx,
                    oldLines = deletedLines,
                    newLines = addedLines
                ))
            }
            
            // Step past the matched line in both lists so it is never reported as a change.
            oldIdx++
            newIdx++
        }
        
        // Remaining changes at the end
        if (oldIdx < oldLines.size || newIdx < newLines.size) {
            val deletedLines = oldLines.subList(oldIdx, oldLines.size)
            val addedLines = newLines.subList(newIdx, newLines.size)
            
            if (deletedLines.isNotEmpty() || addedLines.isNotEmpty()) {
                changes.add(DiffChange(
                    type = when {
                        deletedLines.isEmpty() -> ChangeType.INSERT
                        addedLines.isEmpty() -> ChangeType.DELETE
                        else -> ChangeType.CHANGE
                    },
                    oldStart = oldIdx,
                    oldEnd = oldLines.size,
                    newStart = newIdx,
                    newEnd = newLines.size,
                    oldLines = deletedLines,
                    newLines = addedLines
                ))
            }
        }
        
        return changes
    }

    /**
     * Computes the longest common subsequence between two lists of strings.
     * Returns pairs of (oldIndex, newIndex) for each matched item.
     */
    private fun longestCommonSubsequence(old: List<String>, new: List<String>): List<Pair<Int, Int>> {
        val m = old.size
        val n = new.size
        // dp[i][j] holds the LCS length of the first i old lines and the first j new lines; row
        // and column 0 stay zero, and the (m+1)×(n+1) table grows with the product of both line
        // counts.
        val dp = Array(m + 1) { IntArray(n + 1) }
        
        for (i in 1..m) {
            for (j in 1..n) {
                if (old[i - 1] == new[j - 1]) {
                    dp[i][j] = dp[i - 1][j - 1] + 1
                } else {
                    dp[i][j] = maxOf(dp[i - 1][j], dp[i][j - 1])
                }
            }
        }
        
        // Backtrack to find the LCS
        val result = mutableListOf<Pair<Int, Int>>()
        var i = m
        var j = n
        // Walks back from the bottom-right cell, and on a tie it moves j, passing over a new line
        // first. Pairs are inserted at the front so the result is ascending in both indices, which
        // findChanges relies on.
        while (i > 0 && j > 0) {
            if (old[i - 1] == new[j - 1]) {
                result.add(0, Pair(i - 1, j - 1))
                i--
                j--
            } else if (dp[i - 1][j] > dp[i][j - 1]) {
                i--
            } else {
                j--
            }
        }
        
        return result
    }

    /**
     * Represents a hunk in the diff
     */
    private data class DiffHunk(
        val oldStart: Int,
        val oldCount: Int,
        val newStart: Int,
        val newCount: Int,
        val lines: List<String>
    )

    /**
     * Computes hunks for a unified diff view
     */
    private fun computeHunks(oldLines: List<String>, newLines: List<String>, contextLines: Int): List<DiffHunk> {
        /**
         * One hunk is built per change with no merging, and all context is read from the old
         * lines.
         */
        val changes = findChanges(oldLines, newLines)
        if (changes.isEmpty()) return emptyList()
        
        val hunks = mutableListOf<DiffHunk>()
        
        for (change in changes) {
            val hunkLines = mutableListOf<String>()
            
            // Context before
            val contextStart = maxOf(0, change.oldStart - contextLines)
            // contextStart is clamped at 0, so a change near the top of the file gets fewer
            // context lines.
            for (i in contextStart until change.oldStart) {
                hunkLines.add(" ${oldLines[i]}")
            }
            
            // Changes
            for (line in change.oldLines) {
                hunkLines.add("-$line")
            }
            for (line in change.newLines) {
                hunkLines.add("+$line")
            }
            
            // Context after
            val contextEnd = minOf(oldLines.size, change.oldEnd + contextLines)
            // contextEnd is clamped to the old line count, so a change near the end gets fewer
            // trailing lines.
            for (i in change.oldEnd until contextEnd) {
                hunkLines.add(" ${oldLines[i]}")
            }
            
            // For 10 old lines, a change deleting old index 5 with newStart 5 and contextLines 3
            // gives contextStart 2 and contextEnd 9, so oldCount is 6-2+3 = 7, newStart 5-3 = 2
            // and newCount 3+0+3 = 6, printed as @@ -3,7 +3,6 @@. oldCount always equals
            // contextEnd - contextStart.
            hunks.add(DiffHunk(
                oldStart = contextStart,
                oldCount = change.oldEnd - contextStart + minOf(contextLines, oldLines.size - change.oldEnd),
                newStart = change.newStart - (change.oldStart - contextStart),
                newCount = change.oldStart - contextStart + change.newLines.size + contextEnd - change.oldEnd,
                lines = hunkLines
            ))
        }
        
        return hunks
    }

    /**
     * Shows a diff window in the IDE for a file change
     */
    fun showInIde(filePath: String, oldContent: String, newContent: String, title: String = "Preview Changes") {
        // invokeLater moves window creation onto the event dispatch thread, so this can be called
        // from any thread and returns before the window appears.
        ApplicationManager.getApplication().invokeLater {
            val contentFactory = DiffContentFactory.getInstance()
            // Both panes are built from the given strings, so filePath serves only as a label.
            val oldDiffContent = contentFactory.create(oldContent)
            val newDiffContent = contentFactory.create(newContent)
            
            val request = SimpleDiffRequest(
                title,
                oldDiffContent,
                newDiffContent,
                "Original: $filePath",
                "Modified: $filePath"
            )
            DiffManager.getInstance().showDiff(project, request)
        }
    }

    /**
     * Formats a diff for display in the chat interface
     */
    fun formatForChat(
        filePath: String,
        oldContent: String,
        newContent: String
    ): String {
        // Both texts are diffed twice, once for the counts and once for the listing, which
        // generateSimpleDiff's default caps at MAX_DIFF_LINES.
        val summary = calculateSummary(oldContent, newContent)
        val diff = generateSimpleDiff(oldContent, newContent)
        
        return buildString {
            // The summary follows the path in the heading, and the listing goes inside a Markdown
            // fence tagged diff.
            appendLine("**Changes to `$filePath`** ${summary.format()}")
            appendLine()
            appendLine("```diff")
            appendLine(diff)
            appendLine("```")
        }.trimEnd()
    }

    /**
     * Generates a side-by-side diff string
     */
    fun generateSideBySide(oldContent: String, newContent: String, maxWidth: Int = 40): String {
        val oldLines = oldContent.lines()
        val newLines = newContent.lines()
        val changes = findChanges(oldLines, newLines)
        
        if (changes.isEmpty()) {
            return "No changes."
        }
        
        val result = StringBuilder()
        result.appendLine("Original".padEnd(maxWidth) + " | " + "Modified".padEnd(maxWidth))
        result.appendLine("-".repeat(maxWidth) + " | " + "-".repeat(maxWidth))
        
        // Only the first 10 changes are rendered, and the remainder is counted in the closing
        // note.
        for (change in changes.take(10)) { // Limit to first 10 changes
            val maxLen = maxOf(change.oldLines.size, change.newLines.size)
            for (i in 0 until maxLen) {
                // Each cell keeps at most maxWidth - 2 characters and is padded to maxWidth; a
                // missing line on the shorter side becomes maxWidth spaces.
                val oldLine = change.oldLines.getOrNull(i)?.take(maxWidth - 2)?.padEnd(maxWidth) 
                    ?: " ".repeat(maxWidth)
                val newLine = change.newLines.getOrNull(i)?.take(maxWidth - 2)?.padEnd(maxWidth)
                    ?: " ".repeat(maxWidth)
                
                // The marker compares the padded cells, so a whitespace-only cell counts as empty
                // whether the line is missing or blank, and lines that agree in their first
                // maxWidth - 2 characters get a space. For one old and two new differing lines,
                // row one gets ~ and row two gets +.
                val prefix = when {
                    oldLine.isBlank() && !newLine.isBlank() -> "+"
                    !oldLine.isBlank() && newLine.isBlank() -> "-"
                    oldLine != newLine -> "~"
                    else -> " "
                }
                
                result.appendLine("$prefix$oldLine | $newLine")
            }
            // A blank row follows each rendered change.
            result.appendLine("")
        }
        
        if (changes.size > 10) {
            result.appendLine("... and ${changes.size - 10} more changes")
        }
        
        return result.toString().trimEnd()
    }
}
