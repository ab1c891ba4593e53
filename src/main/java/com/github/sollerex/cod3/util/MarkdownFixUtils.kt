package com.github.sollerex.cod3.util

/**
 * Utilities for fixing common markdown formatting issues in LLM-generated content.
 * LLMs often output code snippets without proper code block formatting.
 */
object MarkdownFixUtils {

    // Supported language identifiers for code blocks
    private val SUPPORTED_LANGUAGES = listOf(
        "kotlin", "java", "xml", "json", "bash", "python", "sql", "yaml",
        "groovy", "gradle", "typescript", "javascript", "html", "css"
    )

    /**
     * Joined with "|" so the language list works as a regex alternation inside each pattern below.
     */
    private val languagePattern = SUPPORTED_LANGUAGES.joinToString("|")

    /**
     * Fixes inline code patterns that LLMs often produce without proper markdown formatting.
     *
     * Handles cases like:
     * - "kotlin{"data": "text"}" where code follows a language identifier
     * - "xml</dependency>" where XML tags follow a language identifier
     * - "bash/* comment */" where shell code follows a language identifier
     */
    fun fixInlineCodePatterns(text: String): String {
        // Blank or whitespace-only input is returned unchanged and skips every pass.
        if (text.isBlank()) return text

        var result = text

        // Pattern 1: language identifier glued to a header at line start, e.g. "kotlin## Title"
        val orphanLangTagRegex = Regex(
            "^($languagePattern)(#{1,3}\\s)",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        )
        // Drops the language word and puts the header on its own line, e.g. "kotlin## Title"
        // becomes "\n## Title".
        result = orphanLangTagRegex.replace(result) { match ->
            "\n${match.groupValues[2]}"
        }

        // Pattern 2: language identifier not preceded by a letter and directly followed by JSON-like braces
        val langTagGluedRegex = Regex("(?<![a-zA-Z])($languagePattern)((?:\\{|\\[)[^\\n]*)", RegexOption.IGNORE_CASE)
        // The lookbehind leaves words such as "myjson{" alone. The block closes at the end of the
        // line. Example: "kotlin{"a":1}" becomes "\n```kotlin\n{"a":1}\n```".
        result = langTagGluedRegex.replace(result) { match ->
            val lang = match.groupValues[1].lowercase()
            val code = match.groupValues[2]
            "\n```$lang\n$code\n```"
        }

        // Pattern 3: Code starting directly after language identifier when language is the first token of a line
        val inlineCodeStartRegex = Regex(
            "(?m)^($languagePattern)((?:/[/*]|<[!?]?)[^\\n]*)",
            RegexOption.IGNORE_CASE
        )
        result = inlineCodeStartRegex.replace(result) { match ->
            val lang = match.groupValues[1].lowercase()
            "\n```$lang\n${match.groupValues[2]}\n```"
        }

        // Pattern 4: Code following a colon and a language identifier, e.g. "Example: xml<!-- ..."
        val colonCodeRegex = Regex(
            ":\\s*($languagePattern)((?:/[/*]|<[!?])[^\\n]*)",
            RegexOption.IGNORE_CASE
        )
        // Keeps the colon and adds a blank line so the fence starts its own paragraph.
        result = colonCodeRegex.replace(result) { match ->
            val lang = match.groupValues[1].lowercase()
            ":\n\n```$lang\n${match.groupValues[2]}\n```"
        }

        // Fix code block at the end of a line followed by content
        result = Regex("([^\\n])\\n```").replace(result, "$1\n\n```")
        // A blank line is added after a fence only when a newline directly follows the backticks,
        // so "```kotlin\n" is left alone.
        result = Regex("```\\n([^\\n])").replace(result, "```\n\n$1")

        // Clean up multiple newlines (more than 3)
        result = Regex("\\n{4,}").replace(result, "\n\n\n")

        // Remove any extra trailing markers
        result = Regex("`{5,}(" + languagePattern + ")\\s*$").replace(result, "")

        return result
    }

    /**
     * Adds proper spacing around emphasis markers that are incorrectly placed.
     */
    fun fixEmphasisSpacing(text: String): String {
        if (text.isBlank()) return text

        var result = text

        // Fix patterns like "** text **" (spaces inside)
        result = Regex("\\*\\*([^\\n*]+)\\*\\*").replace(result) { match ->
            val inner = match.groupValues[1]
            // Inner spaces are trimmed. An all-space span such as "**  **" is kept as written.
            val trimmed = inner.trim()
            if (trimmed.isEmpty()) match.value else "**$trimmed**"
        }

        // Add space before ** if directly preceded by non-whitespace
        result = Regex("([^\\s\\n*])(\\*\\*[^*\\s][^*]*\\*\\*)").replace(result, "$1 $2")

        // Add space after ** if directly followed by non-whitespace (but not if it's punctuation)
        result = Regex("(\\*\\*[^*]*[^*\\s]\\*\\*)([^\\s\\n*.,;:!?])").replace(result, "$1 $2")

        return result
    }

    /**
     * Fixes structural markdown issues like missing line breaks around headers and lists.
     */
    fun fixMarkdownStructure(text: String): String {
        if (text.isBlank()) return text

        var result = text

        // Add newline before headers if not at start and preceded by text. Two or more hashes are
        // needed, so "C# is" stays one line.
        result = Regex("([^\\s#])(#{2,3}\\s+[^\\n]+)").replace(result, "$1\n\n$2")

        // Add newline before bold headers preceded by text
        result = Regex("([^\\s*])(\\*\\*[^*\\s][^*\\n]*\\*\\*:?)").replace(result, "$1\n\n$2")

        // Fix list items that lost their markers after **bold**
        result = Regex("(\\*\\*[^*\\n]+\\*\\*:?)\\s*([-•])").replace(result, "$1\n$2")

        // Ensure list items start on new lines
        result = Regex("([^\\n\\s-])([-•]\\s+\\S)").replace(result, "$1\n\n$2")
        // The non-digit guard stops "12. " from being split between its digits.
        result = Regex("([^\\s\\d])(\\d+\\.\\s+\\S)").replace(result, "$1\n\n$2")

        // Separate headings that directly follow the previous line
        result = Regex("([^\\n])\\n(#{1,3}\\s)").replace(result, "$1\n\n$2")

        // Fix glued bullets such as "-Item - **Item** -"
        result = Regex("([-•]\\s*[^-•\\n]+?)([-•]\\s)").replace(result, "$1\n$2")
        // Joins a lone "-" or "•" line with the next line, unless that line starts a list item, a
        // numbered item, a header or a fence.
        result = Regex("(?m)^([\\-•])\\s*\\n(?![\\-•]|\\d+\\.\\s|#{1,6}\\s|```)([^\\n]+)").replace(result, "$1 $2")
        result = Regex("([^\\n\\s-])(-\\s+[A-ZА-Яa-zа-я*])").replace(result, "$1\n$2")
        // Replaces a dash that is glued to text or ends its line, before a header or a capitalised
        // bold word, plus any newlines after it, with a blank line. Latin and Cyrillic capitals both count.
        result = Regex("(?:(?<=\\S)|(?=-[ \\t]*\\n))(-)\\s*(\\n*)(#{1,3}\\s|\\*\\*[A-ZА-Я])").replace(result, "\n\n$3")
        // Example: "done-**Next**" becomes "done\n\n**Next**".
        result = Regex("([a-zа-я\\d])-(\\*\\*[A-ZА-Я])").replace(result, "$1\n\n$2")

        // Remove excessive blank lines
        result = Regex("\\n{4,}").replace(result, "\n\n\n")

        return result
    }

    /**
     * Removes raw JSON protocol snippets (text and tool messages) that leaked into the text.
     */
    fun filterRawJsonProtocol(text: String): String {
        if (text.isBlank()) return text

        var result = text

        // Unwraps a fenced {"type":"text","content":"..."} object to its content. Escapes are left
        // as written, so a backslash-n in the content stays two characters.
        result = Regex(
            "`{1,3}json\\s*\\{\"type\"\\s*:\\s*\"text\"\\s*,\\s*\"content\"\\s*:\\s*\"([^\"]*(?:\\\\.[^\"]*)*)\"\\s*\\}"
        ).replace(result, "$1")

        // Same unwrap for unfenced "json{...}". Any leading whitespace becomes a single space.
        result = Regex(
            "(?:^|\\s)json\\s*\\{\"type\"\\s*:\\s*\"text\"\\s*,\\s*\"content\"\\s*:\\s*\"([^\"]*(?:\\\\.[^\"]*)*)\"\\s*\\}"
        ).replace(result, " $1")

        result = Regex("(\\bjson\\s*){2,}").replace(result, "")

        // The match ends at the first "}" after the type field.
        result = Regex("json\\s*\\{\"type\"\\s*:\\s*\"(?:write_file|tool|edit_file|run_command)\"[^}]*\\}").replace(result, "")
        result = Regex("\"type\"\\s*:\\s*\"tool\"\\s*,\\s*\"name\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"arguments\"\\s*:\\s*\\{[^}]*\\}\\}?").replace(result, "")
        result = Regex("`+\\s*\"type\"\\s*:\\s*\"tool\"[^`]*`*").replace(result, "")

        result = Regex("`{1,3}json\\s*(?=\\{|$)").replace(result, "")

        // Runs of three or more spaces or tabs after text collapse to two spaces; newlines and indentation are kept.
        result = Regex("(?<=\\S)[ \\t]{3,}").replace(result, "  ")

        return result
    }

    /**
     * Applies all markdown fixes to the text.
     */
    fun fixAll(text: String): String {
        if (text.isBlank()) return text

        var result = text

        // First remove raw protocol JSON snippets, then fix inline code patterns
        result = filterRawJsonProtocol(result)
        // Filtering must come first. Otherwise pattern 2 would turn "json{" protocol text into a
        // ```json block before it could be removed.
        result = fixInlineCodePatterns(result)

        // Then fix general structure issues
        result = fixMarkdownStructure(result)

        // Finally fix emphasis spacing
        result = fixEmphasisSpacing(result)

        return result
    }
}
