package com.github.sollerex.cod3.koog

internal fun escapeNormalizedReplacer(find: String, content: String): Sequence<String> = sequence {
    // One pass from left to right, so an escaped backslash is never read again as the start of \n.
    fun unescape(str: String): String =
        Regex("""\\([ntr'"\\])""").replace(str) { match ->
            when (val c = match.groupValues[1]) {
                "n" -> "\n"
                "t" -> "\t"
                "r" -> "\r"
                else -> c
            }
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
