/*
 * Cleans up text and JSON streamed from a language model. It repairs brace counts and escapes in
 * tool-call arguments, pulls the readable text out of JSON chunks, merges overlapping fragments,
 * and strips echoed tool output, tool-call markup, progress lists and think tags from visible
 * text. The object holds no mutable state, and its Regex fields are compiled once and shared. The
 * brace helpers all skip braces inside double-quoted strings. parseArgumentsElement chains
 * balanceObjectBraces, fixTrailingBraces and sanitizeJsonLine before handing the repaired text to
 * Gson.
 */
package com.github.sollerex.cod3.koog.streaming

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Shared utilities for parsing streaming LLM outputs.
 */
object StreamingParserSupport {

    /**
     * The quotes are part of the literal, so a search of raw streamed text for it matches only the
     * quoted key, not the bare word.
     */
    private const val ARGUMENTS_KEY_LITERAL = "\"arguments\""

    fun toolArgumentsKeyLiteral(): String = ARGUMENTS_KEY_LITERAL

    /**
     * Counts the braces outside strings and only ever shortens: with N more closing than opening
     * braces it drops the last N characters, e.g. "{}}" becomes "{}". A missing closing brace is
     * left as is.
     */
    fun fixTrailingBraces(input: String): String {
        val diff = braceDepthOutsideStrings(input)
        return if (diff < 0) input.dropLast(-diff) else input
    }

    // Opening minus closing braces, skipping those inside string literals (escaped quotes too).
    private fun braceDepthOutsideStrings(text: String): Int {
        var depth = 0
        var inString = false
        var escaped = false
        for (ch in text) {
            when {
                // Inside a string only the escape flag and the closing quote matter, so in "a\"}"
                // the escaped quote keeps the string open and the brace is not counted.
                inString -> if (escaped) escaped = false else if (ch == '\\') escaped = true else if (ch == '"') inString = false
                ch == '"' -> inString = true
                ch == '{' -> depth++
                ch == '}' -> depth--
            }
        }
        return depth
    }

    // Drops trailing commas and doubles backslashes that do not start a valid JSON escape.
    fun sanitizeJsonLine(line: String): String {
        // These replacements are exact, so a comma followed by whitespace before the closer is
        // kept, and matching text inside string values is rewritten too.
        var normalized = line
            .replace(",}", "}")
            .replace(",]", "]")
        val sb = StringBuilder(normalized.length + 8)
        var i = 0
        while (i < normalized.length) {
            val ch = normalized[i]
            if (ch == '\\') {
                val next = normalized.getOrNull(i + 1)
                // A lone backslash at the very end has nothing to escape, so it is emitted
                // doubled.
                if (next == null) {
                    sb.append("\\\\")
                } else if (next in listOf('"', '\\', '/', 'b', 'f', 'n', 'r', 't')) {
                    // A valid two-character escape is copied as is, and the extra i++ skips its
                    // second character.
                    sb.append('\\').append(next)
                    i++
                } else if (next == 'u' && i + 5 < normalized.length &&
                    normalized.substring(i + 2, i + 6).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
                ) {
                    sb.append("\\u").append(normalized.substring(i + 2, i + 6))
                    i += 5
                } else {
                    // Any other escape keeps its character but gets a doubled backslash, so \x
                    // becomes \\x and later parses as a literal backslash followed by x.
                    sb.append("\\\\").append(next)
                    i++
                }
            } else {
                sb.append(ch)
            }
            i++
        }
        return sb.toString()
    }

    /**
     * No trimming is done, so leading whitespace makes this false. For '[', the first non-blank
     * character after it must be able to start a JSON value: "[ 1, 2]" and "[{" pass, while
     * "[link](x)" and a lone "[" fail.
     */
    fun looksLikeJsonPayload(content: String): Boolean {
        if (content.startsWith("{")) return true
        if (content.startsWith("[")) {
            val next = content.drop(1).firstOrNull { !it.isWhitespace() }
            return next != null && (next == '{' || next == '[' || next == '"' || next.isDigit() || next == '-' || next == 't' || next == 'f' || next == 'n')
        }
        return false
    }

    fun extractPlainText(chunk: String, gson: com.google.gson.Gson = com.google.gson.Gson()): String {
        // Text that does not start with a brace or bracket after trimming is treated as plain text
        // and only normalized.
        if (!chunk.trim().startsWith("{") && !chunk.trim().startsWith("[")) {
            return normalizeStreamText(chunk) ?: ""
        }

        return try {
            // Gson gets the untrimmed chunk. Malformed JSON, or a content or text value that is
            // not a primitive, throws and ends up in the regex fallback below. A top-level array
            // yields an empty string.
            val json = gson.fromJson(chunk, JsonElement::class.java)
            if (json.isJsonObject) {
                val contentElement = json.asJsonObject.get("content")
                val fromContent = contentElement?.asString
                // "content" wins over "text" when both are present.
                val candidate = fromContent ?: json.asJsonObject.get("text")?.asString
                normalizeStreamText(candidate) ?: ""
            } else {
                ""
            }
        } catch (_: Exception) {
            // The fallback captures only up to the first double quote, so a value holding an
            // escaped quote is cut there.
            val fallback = contentTextRegex.find(chunk)?.groupValues?.get(1)
            normalizeStreamText(fallback) ?: ""
        }
    }

    /**
     * Null and empty inputs are returned unchanged, so a null stays null. Callers here turn that
     * into "" with the elvis operator.
     */
    fun normalizeStreamText(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        // This turns literal two-character escapes such as backslash-n into real newlines. The
        // \r\n pair is replaced first, so it becomes one newline instead of two.
        val withNewlines = text
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .replace("\\u2028", "\n")
            .replace("\\u2029", "\n")
            .replace("\\u0085", "\n")
            .replace('\u2028', '\n')
            .replace('\u2029', '\n')
            .replace('\u0085', '\n')
        // Escaped and raw wrap symbols, together with any spaces or tabs around them, collapse to
        // a single space.
        val withoutEscapedWraps = escapedWrapSymbolRegex.replace(withNewlines, " ")
        return wrapSymbolRegex.replace(withoutEscapedWraps, " ")
    }

    fun filterToolResultEchoes(text: String): String {
        // These cheap substring and regex checks decide whether the costly replace chain runs at
        // all. Text with no marker is returned untouched and untrimmed.
        val hasToolMarkers = text.contains("TOOL_RESULT") ||
                text.contains("TOOL_RESPONSE") ||
                text.contains("<tool_output") ||
                text.contains("</tool_output>") ||
                text.contains("<tool_call>") ||
                text.contains("</tool_call>") ||
                text.contains("Contents of ") ||
                foundMatchesHeaderRegex.containsMatchIn(text) ||
                readFilesHeaderRegex.containsMatchIn(text) ||
                text.contains("Task Progress:") ||
                text.contains("## Task Progress") ||
                text.contains("\"type\":\"tool\"") ||
                text.contains("\"type\": \"tool\"") ||
                inlineToolCallStartRegex.containsMatchIn(text) ||
                text.contains("[TOOL_CALL]") ||
                text.contains("[/TOOL_CALL]") ||
                text.contains("⬜ #") ||
                text.contains("✅ #") ||
                text.contains("🔄 #") ||
                text.contains("❌ #") ||
                text.contains("☐ #") ||
                text.contains("☑ #") ||
                text.contains("[Thinking recorded:") ||
                text.contains("<think") ||
                text.contains("</think") ||
                trailingToolFlagFragmentRegex.containsMatchIn(text)

        if (!hasToolMarkers) return text
        // Whole-block patterns run before their tag-only counterparts, for example the tool_call
        // block before the lone tags and the think block before the bare think tag. That way
        // paired markup goes together with its contents, and only stray tags are cleaned up
        // afterwards.
        return text
            .replace(toolResultRegex, "")
            .replace(toolResponseRegex, "")
            .replace(xmlToolRegex, "")
            .replace("</tool_output>", "")
            .replace(xmlToolOrphanRegex, "")
            .replace(xmlToolCallBlockRegex, "")
            .replace(openToolCallTagRegex, "")
            .replace(closeToolCallTagRegex, "")
            .replace(xmlClosingJunkRegex, "")
            .replace(contentsOfRegex, "")
            .replace(fileBlockDumpRegex, "")
            .replace(taskProgressRegex, "")
            .replace(jsonToolCallRegex, "")
            .replace(jsonToolCallFragmentRegex, "")
            .replace(jsonToolCallLooseLineRegex, "")
            .replace(inlineToolCallBlockRegex, "")
            .replace(bracketToolCallBlockRegex, "")
            .replace(bracketToolCallTagRegex, "")
            .replace(todoItemsRegex, "")
            .replace(thinkBlockRegex, "")
            .replace(thinkTagRegex, "")
            .replace(thinkingRecordedRegex, "")
            .replace(trailingToolFlagFragmentRegex, "")
            .replace(excessiveNewlinesRegex, "\n\n\n")
            .trim()
    }

    /**
     * This handles chunks that resend the whole text so far. With buffer "Hel", chunk "Hello"
     * appends only "lo", while chunk "lo" is appended whole. An empty buffer is a prefix of
     * everything, so the first chunk goes in whole.
     */
    fun appendDeduplicated(buffer: StringBuilder, chunk: String) {
        if (chunk.isEmpty()) return
        val existing = buffer.toString()
        val delta = if (chunk.startsWith(existing)) chunk.substring(existing.length) else chunk
        buffer.append(delta)
    }

    /**
     * Null, blank and unparseable input all yield null, as does JSON whose top level is not an
     * object.
     */
    fun parseArguments(gson: com.google.gson.Gson, argsString: String?): Map<String, Any?>? {
        if (argsString.isNullOrBlank()) return null
        return try {
            gson.fromJson(argsString, Map::class.java) as? Map<String, Any?>
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the argument map together with the JsonElement it came from. A null, JSON null or
     * non-string primitive gives an empty map and a null element.
     */
    fun parseArgumentsElement(
        gson: com.google.gson.Gson,
        argsElement: JsonElement?,
    ): Pair<Map<String, Any?>, JsonElement?> {
        if (argsElement == null || argsElement.isJsonNull) {
            return emptyMap<String, Any?>() to null
        }
        return when {
            argsElement.isJsonObject -> {
                // If conversion fails, the map falls back to empty but the original object element
                // is still returned.
                val map = runCatching {
                    gson.fromJson(argsElement, Map::class.java) as? Map<String, Any?>
                }.getOrNull() ?: emptyMap()
                map to argsElement
            }

            // Arguments sent as a JSON-encoded string are repaired first. For example, '{"a":1'
            // gets a closing brace, and the text is then parsed twice: once into a map and once
            // into an element.
            argsElement.isJsonPrimitive && argsElement.asJsonPrimitive.isString -> {
                val raw = argsElement.asString
                val sanitized = sanitizeJsonLine(fixTrailingBraces(balanceObjectBraces(raw)))
                val map = parseArguments(gson, sanitized) ?: emptyMap()
                val parsed = runCatching { gson.fromJson(sanitized, JsonElement::class.java) }.getOrNull()
                map to parsed
            }

            else -> emptyMap<String, Any?>() to null
        }
    }

    /**
     * Returns the text from the opening brace up to its matching closer, or null if the index is
     * not a '{' or the object never closes. For 'x {"a":{"b":"}"}} y' with start 2, this gives
     * '{"a":{"b":"}"}}', because the brace inside the string is skipped.
     */
    fun extractBalancedJsonObject(text: String, startBraceIndex: Int): String? {
        if (startBraceIndex !in text.indices || text[startBraceIndex] != '{') {
            return null
        }
        var depth = 0
        var inString = false
        var escaped = false
        for (i in startBraceIndex until text.length) {
            val ch = text[i]
            when {
                inString -> {
                    if (escaped) {
                        escaped = false
                    } else if (ch == '\\') {
                        escaped = true
                    } else if (ch == '"') {
                        inString = false
                    }
                }

                ch == '"' -> inString = true
                ch == '{' -> depth++
                ch == '}' -> {
                    depth--
                    if (depth == 0) {
                        return text.substring(startBraceIndex, i + 1)
                    }
                }
            }
        }
        return null
    }

    /**
     * Counts the braces outside strings. '{"a":{' gets "}}" appended, while surplus closers are cut
     * from the end.
     */
    fun balanceObjectBraces(raw: String): String {
        val depth = braceDepthOutsideStrings(raw)
        return when {
            depth > 0 -> raw + "}".repeat(depth)
            // The end is trimmed of whitespace first, so the dropped characters are the last
            // non-blank ones.
            depth < 0 -> raw.trimEnd().dropLast(-depth)
            else -> raw
        }
    }

    /**
     * Unlike the net count in braceDepthOutsideStrings, this fails as soon as a closer comes
     * before its opener, so "}{" is false even though its count is zero.
     */
    fun hasBalancedBraces(text: String): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        for (ch in text) {
            when {
                inString -> {
                    if (escaped) {
                        escaped = false
                    } else if (ch == '\\') {
                        escaped = true
                    } else if (ch == '"') {
                        inString = false
                    }
                }

                ch == '"' -> inString = true
                ch == '{' -> depth++
                ch == '}' -> {
                    depth--
                    if (depth < 0) return false
                }
            }
        }
        return depth == 0
    }

    fun extractLooseJsonStringField(
        gson: com.google.gson.Gson,
        candidate: String,
        fieldName: String,
    ): String? {
        // The key may be bare or wrapped in single or double quotes and is matched
        // case-insensitively. fieldName goes into the pattern unescaped. The value must be
        // double-quoted, and the group captures it with its backslash escapes intact.
        val regex = Regex("[\"']?$fieldName[\"']?\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", RegexOption.IGNORE_CASE)
        val match = regex.find(candidate) ?: return null
        val raw = match.groupValues.getOrNull(1).orEmpty()
        if (raw.isEmpty()) return null
        // Gson decodes the captured text as a JSON string, so with key path, the text {'path':
        // "C:\\tmp"} gives C:\tmp. If decoding fails, only escaped quotes and backslashes are
        // undone.
        return runCatching { gson.fromJson("\"$raw\"", String::class.java) }
            .getOrElse {
                raw.replace("\\\"", "\"").replace("\\\\", "\\")
            }
    }

    /**
     * Handles fragments that may repeat earlier text. "Hel" plus "Hello" gives "Hello", "Hello"
     * plus "llo" stays "Hello", and "Hi" plus "!" gives "Hi!". Because of the suffix rule, "aa"
     * plus "a" stays "aa".
     */
    fun mergeStreamingFragment(current: String, fragment: String): String {
        if (fragment.isEmpty()) return current
        if (current.isEmpty()) return fragment
        if (fragment == current) return current
        return when {
            fragment.startsWith(current) -> fragment
            current.endsWith(fragment) -> current
            else -> current + fragment
        }
    }

    // Reusable regex patterns
    val contentTextRegex = Regex("\"(?:content|text)\"\\s*:\\s*\"([^\"]+)\"")
    val bracketToolCallRegex = Regex(
        "\\[TOOL_CALL](.*?)\\[/TOOL_CALL]",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    val toolNameRegex = Regex("^[a-zA-Z_][\\w.\\-]*$")
    /**
     * Matches a whole string made of a tool name, whitespace and a brace-delimited payload,
     * capturing the name and the payload.
     */
    val toolNameAndJsonRegex = Regex("^([a-zA-Z_][\\w.\\-]*)\\s+(\\{[\\s\\S]*})$")
    val toolNameWithFlagsRegex = Regex("^([a-zA-Z_][\\w.\\-]*)\\s+--[a-zA-Z_][\\w-]*.*$")
    /**
     * The lookahead requires a double quote before the next '}' or newline, so `read_file {"path"`
     * matches but `x {}` does not.
     */
    val inlineToolCallStartRegex = Regex("([a-z_][a-z0-9_.\\-]*)\\s*:?\\s*\\{(?=[^}\\n]*\")")
    /**
     * Group 1 is the flag name, and the value lands in group 2 if double-quoted, group 3 if
     * single-quoted, or group 4 if bare. So --path "a b" gives path and a b.
     */
    val flagArgumentRegex = Regex("--([a-zA-Z_][\\w-]*)\\s+(?:\"([^\"]*)\"|'([^']*)'|(\\S+))")
    val rubyToolNameRegex = Regex("\\btool\\s*=>\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    val rubyArgsKeyRegex = Regex("\\bargs\\s*=>", RegexOption.IGNORE_CASE)
    /**
     * Group 1 keeps the preceding delimiter, so a replacement can put it back in front of the key
     * in group 2.
     */
    val rubyUnquotedKeyRegex = Regex("([{\\s,])([a-zA-Z_][\\w]*)\\s*:")
    val markdownCodeFenceOpenRegex = Regex("```[a-zA-Z0-9_-]+")
    val markdownCodeFenceOpenLineRegex = Regex("^```[a-zA-Z0-9_-]+$")
    val markdownCodeFenceCloseLineRegex = Regex("^```$")
    val openToolCallTagRegex = Regex("<tool_call>", RegexOption.IGNORE_CASE)
    val closeToolCallTagRegex = Regex("</tool_call>", RegexOption.IGNORE_CASE)
    val xmlClosingJunkRegex = Regex("</?(?:parameter|execution|tool|tool_call)>", RegexOption.IGNORE_CASE)
    val looseToolPrefixRegex = Regex("^\\{?\\s*\"type\"\\s*:\\s*\"tool\"\\s*,[\\s\\S]*$", RegexOption.IGNORE_CASE)
    val looseThinkingTypeRegex = Regex("\"type\"\\s*:\\s*\"thinking\"", RegexOption.IGNORE_CASE)
    val looseToolNameRegex = Regex("\"name\"\\s*:\\s*\"([^\"]+)\"")
    /**
     * Each match runs lazily until the next TOOL_RESULT, the next blank line, or the end of the
     * text.
     */
    val toolResultRegex = Regex(
        "TOOL_RESULT\\s+\\w+\\s*\\{[^}]*\\}:.*?(?=TOOL_RESULT|\\n\\n|\\Z)",
        setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)
    )
    val toolResponseRegex = Regex("^TOOL_RESPONSE\\s+[^\\n]*\\n?", RegexOption.MULTILINE)
    val xmlToolRegex = Regex("<tool_output[^>]*>[\\s\\S]*?</tool_output>", RegexOption.MULTILINE)
    val xmlToolOrphanRegex = Regex("<tool_output\\s+name=\"[^\"]*\">")
    val xmlToolCallBlockRegex = Regex(
        "<tool_call>[\\s\\S]*?</tool_call>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * The dump ends at a blank line followed by a letter (Latin or Cyrillic), '#', '*' or '-', or
     * at the end of the text.
     */
    val contentsOfRegex =
        Regex("Contents of [^\\n:]+(?:\\([^)]+\\))?:[\\s\\S]*?(?=\\n\\n[А-Яа-яA-Za-z#*-]|\\Z)", RegexOption.MULTILINE)
    val foundMatchesHeaderRegex =
        Regex("Found\\s+\\d+\\s+matches\\s+in\\s+\\d+\\s+files?\\s*:", RegexOption.IGNORE_CASE)
    val readFilesHeaderRegex =
        Regex("Read\\s+\\d+\\s+file\\(s\\)\\s*:", RegexOption.IGNORE_CASE)
    /**
     * Requires one of the two headers, followed by a block that begins with a "=== name ==="
     * banner, optionally with ":N" after the name.
     */
    val fileBlockDumpRegex = Regex(
        "(?:Found\\s+\\d+\\s+matches\\s+in\\s+\\d+\\s+files?\\s*:|Read\\s+\\d+\\s+file\\(s\\)\\s*:)"
                + "\\s*(?:={3}\\s*[^=\\n]+(?:\\:\\d+)?\\s*={3}[\\s\\S]*?)(?=(?:\\n{2,}(?:[А-Яа-яA-Za-z#*`-]))|\\Z)",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Matches blocks such as "Task Progress: 2/5 [##---] 40%" up to a blank line before a letter,
     * a "---" line, or the end.
     */
    val taskProgressRegex = Regex(
        "(?:##\\s*)?Task Progress:\\s*\\d+/\\d+\\s*\\[[^\\]]*\\]\\s*\\d+%.*?(?=\\n\\n[А-Яа-яA-Za-z]|\\n\\n---|\\Z)",
        setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * The arguments object may contain one level of nested braces. The fragment variant below also
     * accepts a missing outer opening or closing brace.
     */
    val jsonToolCallRegex = Regex(
        "\\{\"type\"\\s*:\\s*\"tool\"\\s*,\\s*\"name\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"arguments\"\\s*:\\s*\\{[^}]*(?:\\{[^}]*\\}[^}]*)*\\}\\s*\\}",
        RegexOption.MULTILINE
    )
    val jsonToolCallFragmentRegex = Regex(
        "\\{?\\s*\"type\"\\s*:\\s*\"tool\"\\s*,\\s*\"name\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"arguments\"\\s*:\\s*\\{[^}]*(?:\\{[^}]*\\}[^}]*)*\\}\\s*\\}?",
        setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Removes the entire line from the "type":"tool" prefix onward, even when the object is cut
     * off mid-stream.
     */
    val jsonToolCallLooseLineRegex =
        Regex("^\\s*\\{?\\s*\"type\"\\s*:\\s*\"tool\"\\s*,.*$", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    /**
     * Matches any identifier followed by a brace group on one line, allowing one level of nesting.
     */
    val inlineToolCallBlockRegex =
        Regex("[a-zA-Z_][\\w.\\-]*\\s*:?\\s*\\{[^}\\n]*(?:\\{[^}\\n]*\\}[^}\\n]*)*\\}", RegexOption.MULTILINE)
    /**
     * The match includes the preceding newline, so a removed item does not leave an empty line
     * behind.
     */
    val todoItemsRegex = Regex("(?:^|\\n)[⬜🔄✅❌☐☑✓]\\s*#\\d+:\\s*[^\\n]+", RegexOption.MULTILINE)
    val thinkBlockRegex = Regex("<think>[\\s\\S]*?</think>")
    val thinkTagRegex = Regex("</?think>")
    val bracketToolCallBlockRegex =
        Regex("\\[TOOL_CALL][\\s\\S]*?\\[/TOOL_CALL]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val bracketToolCallTagRegex = Regex("\\[/?TOOL_CALL]", RegexOption.IGNORE_CASE)
    val excessiveNewlinesRegex = Regex("\n{4,}")
    val thinkingRecordedRegex = Regex("\\[\\s*Thinking recorded:\\s*[^]]*]")
    val thinkingRecordedLineRegex = Regex("^\\[\\s*Thinking recorded:\\s*[^]]*]$")
    val trailingToolFlagFragmentRegex =
        Regex("\\s--[a-zA-Z_][\\w-]*\\s+[^\\n{}]*\\}\\}\\s*$")
    /**
     * Spaces and tabs around the symbols are consumed too, so "a ↵ b" becomes "a b".
     */
    private val wrapSymbolRegex = Regex("[ \\t]*[↩↪↲↳↵⏎␊␍]+[ \\t]*")
    private val escapedWrapSymbolRegex =
        Regex("[ \\t]*\\\\u(?:21A9|21AA|21B2|21B3|21B5|23CE|240A|240D)[ \\t]*", RegexOption.IGNORE_CASE)
}
