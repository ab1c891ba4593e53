/*
 * Formats tool results as plain text for the model. Lists and grep matches become dash-prefixed
 * lines with an optional truncation note, file reads and command runs get a header, and errors are
 * a title line over a detail line. The functions share no state and can be called in any order.
 */
package com.github.sollerex.cod3.koog

internal object KoogResponsePrompts {
    fun listResult(title: String, items: List<String>, limit: Int? = null): String {
        if (items.isEmpty()) {
            return "$title\n(no results)"
        }
        // A null limit shows every item and never adds the note; for example, 5 items with limit 3
        // show 3 lines plus the note.
        val truncated = limit != null && items.size > limit
        val shown = items.take(limit ?: items.size)
        val body = shown.joinToString(separator = "\n") { "- $it" }
        val suffix = if (truncated) "\n\n(truncated; limit=${limit})" else ""
        return "$title\n$body$suffix"
    }

    fun grepResult(title: String, matches: List<String>, limit: Int): String {
        if (matches.isEmpty()) {
            return "$title\n(no results)"
        }
        // Here the limit is required, so a limit of 0 shows no lines but still adds the note.
        val truncated = matches.size > limit
        val shown = matches.take(limit)
        val body = shown.joinToString(separator = "\n") { "- $it" }
        val suffix = if (truncated) "\n\n(truncated; limit=${limit})" else ""
        return "$title\n$body$suffix"
    }

    fun readResult(path: String, content: String, truncated: Boolean): String {
        val body = "Contents of $path:\n$content"
        return if (truncated) "$body\n\n[truncated]" else body
    }

    fun commandResult(command: String, status: String, output: String, truncated: Boolean): String {
        // Whitespace-only output is replaced too, so the text never ends right after the Status
        // line.
        val safeOutput = if (output.isBlank()) "[no output]" else output
        val suffix = if (truncated) "\n[output truncated]" else ""
        return buildString {
            appendLine("Command: $command")
            appendLine("Status: $status")
            append(safeOutput)
            append(suffix)
        }.trimEnd()
    }

    fun error(title: String, detail: String): String = "$title\n$detail"

    fun editFailure(path: String, reason: String): String =
        error("Failed to apply edits to $path", reason)

    fun missingPath(path: String): String =
        error("Path error", "$path not found or is not accessible.")
}
