package com.github.sollerex.cod3.koog

internal fun escapeNormalizedReplacer(find: String, content: String): Sequence<String> = sequence {
    fun unescape(str: String): String {
        return str
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\r", "\r")
            .replace("\\'", "'")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    val unescapedFind = unescape(find)

    // The line scan below may yield this same text again.
    if (content.contains(unescapedFind)) {
        yield(unescapedFind)
    }

    val lines = content.lines()
    val findLines = unescapedFind.lines()

    // This range is empty when the find text has more lines than the content.
    for (i in 0..(lines.size - findLines.size)) {
        val block: String = lines.subList(i, i + findLines.size).joinToString("\n")
        val unescapedBlock = unescape(block)
        if (unescapedBlock == unescapedFind) {
            yield(block)
        }
    }
}
