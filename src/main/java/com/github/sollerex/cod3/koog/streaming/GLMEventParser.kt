/*
 * Turns GLM-style streamed content lines into StreamingPayload events, adding recovery for
 * malformed tool calls on top of the inherited OpenAIEventParser flow. Each content line first
 * loses a redundant ```json or json prefix. It may then be held in a multi-line Ruby-hash buffer,
 * or held as a lone markdown fence opener, before it reaches the base parser. The base parser
 * calls back into the overridden hooks for non-JSON text, decoded text and JSON syntax failures.
 * Those hooks try recognizers for [TOOL_CALL] brackets, inline name-plus-object calls, loose
 * thinking JSON, Ruby hashes, command-line flags and loose tool JSON, and emit tool payloads plus
 * any surrounding text. Three mutable fields carry state between lines, so lines must arrive in
 * stream order, and onFinish releases whatever is still held.
 */
package com.github.sollerex.cod3.koog.streaming

import com.github.sollerex.cod3.koog.StreamingPayload
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.balanceObjectBraces
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.bracketToolCallRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.closeToolCallTagRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.contentTextRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.extractBalancedJsonObject
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.extractLooseJsonStringField
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.fixTrailingBraces
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.flagArgumentRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.hasBalancedBraces
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.inlineToolCallStartRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.looksLikeJsonPayload
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.looseThinkingTypeRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.looseToolNameRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.looseToolPrefixRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.markdownCodeFenceCloseLineRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.markdownCodeFenceOpenLineRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.markdownCodeFenceOpenRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.normalizeStreamText
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.openToolCallTagRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.parseArguments
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.parseArgumentsElement
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.rubyArgsKeyRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.rubyToolNameRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.rubyUnquotedKeyRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.sanitizeJsonLine
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.thinkingRecordedLineRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.toolArgumentsKeyLiteral
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.toolNameAndJsonRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.toolNameRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.toolNameWithFlagsRegex
import com.github.sollerex.cod3.koog.streaming.StreamingParserSupport.xmlClosingJunkRegex
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.openapi.diagnostic.Logger

/**
 * Takes the same dependencies as the base parser; the Gson instance is also used here to parse
 * recovered tool arguments and bracket bodies.
 */
internal class GLMEventParser(
    onEvent: (StreamingPayload) -> Unit,
    gson: Gson = Gson(),
    logger: Logger = Logger.getInstance(GLMEventParser::class.java),
) : OpenAIEventParser(onEvent, gson, logger) {

    /**
     * Non-null only while a Ruby-hash tool call is split across lines; it holds those lines joined
     * with newlines until the braces balance or the size cap is reached.
     */
    private var pendingRubyToolPayload: StringBuilder? = null
    /**
     * An opening fence line held back for one line, so that it can be dropped if the following
     * line turns out to carry a recoverable payload.
     */
    private var pendingMarkdownCodeFence: PendingMarkdownCodeFence? = null
    /**
     * Set when a held opener was dropped, so the matching closing fence can be swallowed as well;
     * it is cleared after one use or at finish.
     */
    private var suppressNextMarkdownCodeFenceClose: Boolean = false

    override fun onFinish() {
        // The held fence is flushed before the Ruby buffer because a fence can only be pending
        // alongside the buffer if it arrived first; base finishing runs last, so these emits come
        // before it.
        flushPendingMarkdownCodeFence("markdown-fence-finish")
        suppressNextMarkdownCodeFenceClose = false
        flushPendingRubyToolPayloadOnFinish()
        super.onFinish()
    }

    /**
     * The stages run in a fixed order: JSON-prefix normalization, Ruby buffering, fence handling,
     * marker skipping, then the base parser. Any stage may end processing of the line.
     */
    override fun parseContentLine(rawLine: String, trimmed: String, content: String, hadTrailingNewline: Boolean) {
        val normalizedContent = normalizePotentialGlmJsonContent(content)
        // Null means the line went into the Ruby buffer and nothing else sees it yet; once the
        // buffer completes, the whole merged block continues as a single line.
        val mergedContent = consumePendingRubyToolPayload(normalizedContent) ?: return
        if (consumeOrBufferMarkdownToolFence(rawLine, trimmed, mergedContent, hadTrailingNewline)) {
            return
        }
        // A line that is only the thinking-recorded marker is dropped, and
        // clearPendingPlainTextPrefix is called along with it.
        if (thinkingRecordedLineRegex.matches(mergedContent)) {
            trace("parse skip thinking-recorded marker")
            clearPendingPlainTextPrefix()
            return
        }
        super.parseContentLine(rawLine, trimmed, mergedContent, hadTrailingNewline)
    }

    /**
     * Returns true once the line has been turned into events, and false to hand it back. Bracket
     * calls are tried before inline calls, and both are tried before single-payload parsing.
     */
    override fun handleNonJsonContent(content: String, rawLine: String, hadTrailingNewline: Boolean): Boolean {
        trace("parse plain-text candidate len=${content.length} preview=\"${preview(content)}\"")
        if (tryEmitBracketToolCalls(content)) {
            trace("parse bracket tool call emitted")
            clearPendingPlainTextPrefix()
            return true
        }
        if (tryEmitInlineToolCalls(content)) {
            trace("parse inline tool call emitted")
            clearPendingPlainTextPrefix()
            return true
        }
        parseNonJsonToolPayload(content)?.let { payload ->
            clearPendingPlainTextPrefix()
            emit(payload, "plain-nonjson-tool")
            return true
        }
        return false
    }

    /**
     * Applied to text already decoded from a payload. Inline calls may emit several events, while
     * the loose parsers produce at most one payload.
     */
    override fun handleDecodedTextPayload(text: String): Boolean {
        if (tryEmitInlineToolCalls(text)) {
            return true
        }
        parseLooseToolPayload(text)?.let { payload ->
            emit(payload, "decoded-text-loose-tool")
            return true
        }
        parseLooseThinkingPayload(text)?.let { payload ->
            emit(payload, "decoded-text-loose-thinking")
            return true
        }
        return false
    }

    /**
     * Used when content looked like JSON but failed to parse. It first tries the non-JSON tool
     * shapes on the whole line, then salvages the text captured by the content regex.
     */
    override fun recoverFromJsonSyntax(content: String): Boolean {
        parseNonJsonToolPayload(content)?.let { payload ->
            emit(payload, "json-recovery-nonjson-tool")
            return true
        }
        contentTextRegex.find(content)?.groupValues?.getOrNull(1)?.let { rawText ->
            val normalized = normalizeStreamText(rawText).orEmpty()
            // A captured field that normalizes to empty counts as not recovered.
            if (normalized.isEmpty()) return false
            // The salvaged text may itself hold a tool call; only when it does not is it emitted
            // as plain text.
            if (handleDecodedTextPayload(normalized)) return true
            emit(StreamingPayload(type = "text", content = normalized), "json-recovery-text")
            return true
        }
        return false
    }

    // Strips leading "```json" / "json" markers; the stripped text is used only if it looks like protocol JSON.
    private fun normalizePotentialGlmJsonContent(content: String): String {
        // For ```json {"type":"text"}``` the loop strips ```json, finds no further prefix, drops
        // the trailing fence and returns {"type":"text"}.
        var candidate = content.trim()
        var stripped = false

        // Prefixes are stripped repeatedly, so stacked markers such as ```json json are all
        // removed; the loop exits only through the return in the else branch.
        while (true) {
            when {
                candidate.startsWith("```json", ignoreCase = true) -> {
                    candidate = candidate.substring("```json".length).trimStart()
                    stripped = true
                }

                candidate.startsWith("json", ignoreCase = true) -> {
                    candidate = candidate.substring("json".length).trimStart()
                    stripped = true
                }

                else -> {
                    candidate = candidate.removeSuffix("```").trim()
                    val looksLikeProtocolJson = candidate.contains("\"type\"") ||
                        candidate.contains("\"choices\"") ||
                        candidate.contains("\"content\"") ||
                        candidate.contains("\"text\"") ||
                        candidate.contains("\"error\"")
                    // If nothing was stripped, or the remainder is not protocol-looking JSON, the
                    // original untrimmed content is returned rather than the trimmed candidate.
                    return if (stripped && looksLikeJsonPayload(candidate) && looksLikeProtocolJson) candidate else content
                }
            }
        }
    }

    private fun flushPendingRubyToolPayloadOnFinish() {
        val pending = pendingRubyToolPayload ?: return
        // The buffer is cleared before emitting, so a later finish cannot flush the same text
        // twice.
        pendingRubyToolPayload = null
        val text = pending.toString().trim()
        if (text.isEmpty()) return
        trace("ruby-tool-buffer flush at finish len=${text.length} preview=\"${preview(text)}\"")
        // At finish the buffer may still be unbalanced; if no tool shape parses, its text is
        // emitted so that the content is not lost.
        parseNonJsonToolPayload(text)?.let { payload ->
            emit(payload, "ruby-buffer-finish-tool")
            return
        }
        emit(StreamingPayload(type = "text", content = normalizeStreamText(text)), "ruby-buffer-finish-text")
    }

    // Collects a Ruby-hash style tool call spread over several lines until its braces balance;
    // returns null while still waiting for more lines.
    private fun consumePendingRubyToolPayload(raw: String): String? {
        // While buffering is active, every incoming line is appended, whatever it contains.
        val pending = pendingRubyToolPayload
        if (pending != null) {
            pending.append('\n').append(raw)
            val merged = pending.toString()
            return when {
                // Balanced braces complete the call, and the merged text, including the newlines
                // added here, is returned for normal parsing.
                hasBalancedBraces(merged) -> {
                    pendingRubyToolPayload = null
                    trace("ruby-tool-buffer complete len=${merged.length} preview=\"${preview(merged)}\"")
                    merged
                }

                // With the 24,000-character cap, a call that never balances is released once the
                // merged text reaches that length, and parsing continues on whatever has
                // accumulated.
                merged.length >= MAX_PENDING_RUBY_TOOL_BUFFER_CHARS -> {
                    pendingRubyToolPayload = null
                    trace("ruby-tool-buffer overflow len=${merged.length}; fallback to parse current text")
                    merged
                }

                else -> {
                    trace("ruby-tool-buffer wait len=${merged.length}")
                    null
                }
            }
        }

        // A buffer starts only for an unbalanced line that already looks like a Ruby tool start; a
        // complete one-line hash passes straight through.
        if (isLikelyRubyToolPayloadStart(raw) && !hasBalancedBraces(raw)) {
            pendingRubyToolPayload = StringBuilder(raw)
            trace("ruby-tool-buffer start len=${raw.length} preview=\"${preview(raw)}\"")
            return null
        }

        return raw
    }

    /**
     * Returns true when fence handling has consumed the line and it must not be parsed further.
     */
    private fun consumeOrBufferMarkdownToolFence(
        rawLine: String,
        trimmed: String,
        content: String,
        hadTrailingNewline: Boolean,
    ): Boolean {
        // Only a closing fence line is swallowed; any other line leaves the flag set until a close
        // appears or the stream finishes.
        if (suppressNextMarkdownCodeFenceClose && markdownCodeFenceCloseLineRegex.matches(trimmed)) {
            trace("parse skip markdown fence close after recovered tool call")
            suppressNextMarkdownCodeFenceClose = false
            return true
        }

        // A held opener is decided by the line right after it: it is dropped if that line carries
        // a recoverable payload, and otherwise released as raw text ahead of the line.
        pendingMarkdownCodeFence?.let { pending ->
            if (isRecoverableGlmPayload(normalizePotentialGlmJsonContent(content))) {
                trace("parse suppress markdown fence wrapper around recoverable GLM payload")
                pendingMarkdownCodeFence = null
                suppressNextMarkdownCodeFenceClose = true
                // Returning false lets the payload line itself continue through the normal parse.
                return false
            }
            flushPendingMarkdownCodeFence("markdown-fence-flush")
        }

        // This check runs after any earlier held opener has been settled, so at most one opener is
        // held at a time.
        if (markdownCodeFenceOpenLineRegex.matches(trimmed)) {
            trace("parse buffer markdown fence open=\"${preview(trimmed)}\"")
            pendingMarkdownCodeFence = PendingMarkdownCodeFence(
                line = rawLine,
                hadTrailingNewline = hadTrailingNewline,
            )
            return true
        }

        return false
    }

    /**
     * Replays the held line through emitRawText with its original trailing-newline flag, so the
     * output matches the line as received.
     */
    private fun flushPendingMarkdownCodeFence(source: String) {
        val pending = pendingMarkdownCodeFence ?: return
        pendingMarkdownCodeFence = null
        emitRawText(pending.line, pending.hadTrailingNewline, source)
    }

    /**
     * Decides whether a held fence wraps something worth recovering: either protocol-looking JSON
     * or any markup the tool parsers recognize.
     */
    private fun isRecoverableGlmPayload(text: String): Boolean {
        if (text.isBlank()) return false
        val looksLikeProtocolJson = looksLikeJsonPayload(text) && (
            text.contains("\"type\"") ||
                text.contains("\"choices\"") ||
                text.contains("\"content\"") ||
                text.contains("\"text\"") ||
                text.contains("\"error\"")
            )
        return looksLikeProtocolJson || isRecoverableToolMarkup(text)
    }

    /**
     * The first parser that returns non-null wins, so thinking JSON takes priority over Ruby
     * hashes, which take priority over the command-style and loose tool shapes.
     */
    private fun parseNonJsonToolPayload(rawText: String): StreamingPayload? =
        parseLooseThinkingPayload(rawText)
            ?: parseRubyHashToolPayload(rawText)
            ?: parseCommandStyleToolPayload(rawText)
            ?: parseLooseToolPayload(rawText)

    private fun isRecoverableToolMarkup(text: String): Boolean {
        if (text.isBlank()) return false
        val sanitized = sanitizeInlineToolMarkup(text)
        // The bracket check runs on the raw text, while the inline check runs on the sanitized
        // copy with fences and tags blanked out.
        return bracketToolCallRegex.containsMatchIn(text)
            || inlineToolCallStartRegex.containsMatchIn(sanitized)
            || parseNonJsonToolPayload(text) != null
    }

    /**
     * Accepts thinking-typed text that need not be valid JSON and maps it onto a tool call named
     * thinking.
     */
    private fun parseLooseThinkingPayload(rawText: String?): StreamingPayload? {
        val candidate = rawText?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        if (!looseThinkingTypeRegex.containsMatchIn(candidate)) return null

        // The fields are tried in this order and the first present one becomes the thought; if
        // none is present, no payload is produced.
        val thought = extractLooseJsonStringField(gson, candidate, "thought")
            ?: extractLooseJsonStringField(gson, candidate, "content")
            ?: extractLooseJsonStringField(gson, candidate, "reasoning_content")
            ?: extractLooseJsonStringField(gson, candidate, "reasoning")
            ?: return null

        // normalizeStreamText may return null, in which case the raw thought is kept.
        return StreamingPayload(
            type = "tool",
            name = "thinking",
            arguments = mapOf("thought" to (normalizeStreamText(thought) ?: thought)),
        )
    }

    private fun parseCommandStyleToolPayload(rawText: String?): StreamingPayload? {
        val candidate = rawText?.trim().orEmpty()
        if (candidate.isEmpty()) return null

        // The regex must match the whole candidate, not just a prefix, so a name followed by
        // unmatched prose is rejected.
        val nameWithArgsMatch = toolNameWithFlagsRegex.matchEntire(candidate) ?: return null
        val toolName = nameWithArgsMatch.groupValues.getOrNull(1)?.trim().orEmpty()
        if (!toolNameRegex.matches(toolName)) return null

        // The argument part is found by cutting the name's length from the front, which relies on
        // the name being the first token of the trimmed candidate.
        val argsPart = candidate.substring(toolName.length).trim()
        val flagArgs = mutableMapOf<String, Any?>()
        for (argMatch in flagArgumentRegex.findAll(argsPart)) {
            // Dashes in flag names become underscores; for example, a key captured as file-path is
            // stored as file_path.
            val key = argMatch.groupValues[1].replace('-', '_')
            // The value is the first non-blank of capture groups 2 to 4, or an empty string when
            // all are blank; a repeated key keeps its last value.
            val value = listOf(
                argMatch.groupValues.getOrElse(2) { "" },
                argMatch.groupValues.getOrElse(3) { "" },
                argMatch.groupValues.getOrElse(4) { "" },
            ).firstOrNull { it.isNotBlank() }.orEmpty()
            if (key.isNotBlank()) {
                flagArgs[key] = value
            }
        }

        // A bare name with no flags is not treated as a call here, unlike the flag fallback in
        // parseBracketToolPayload.
        if (flagArgs.isEmpty()) return null
        return StreamingPayload(
            type = "tool",
            name = toolName,
            arguments = flagArgs,
        )
    }

    private fun parseRubyHashToolPayload(rawText: String?): StreamingPayload? {
        val candidate = rawText?.trim().orEmpty()
        if (candidate.isEmpty()) return null

        // No tool name means no payload, but a name without parsable arguments still yields a call
        // with an empty map.
        val toolName = rubyToolNameRegex.find(candidate)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?: return null

        return StreamingPayload(
            type = "tool",
            name = toolName,
            arguments = parseRubyHashArguments(candidate),
        )
    }

    private fun parseRubyHashArguments(candidate: String): Map<String, Any?> {
        // Converts the hash that follows the args key into JSON and parses it; a missing key, a
        // missing brace or a parse failure gives an empty map.
        val argsKeyMatch = rubyArgsKeyRegex.find(candidate) ?: return emptyMap()
        val argsKeyIndex = argsKeyMatch.range.first
        val braceStart = candidate.indexOf('{', argsKeyIndex)
        if (braceStart < 0) return emptyMap()

        // A hash cut off mid-stream is closed by balancing braces on everything from the first
        // brace onward.
        val rawObject = extractBalancedJsonObject(candidate, braceStart)
            ?: balanceObjectBraces(candidate.substring(braceStart))
        // Arrows become colons outside strings; then each match of the unquoted-key regex is
        // rewritten as its first group, then the second group in double quotes, then a colon.
        val rubyAsJson = replaceArrowsOutsideStrings(rawObject)
            .replace(rubyUnquotedKeyRegex, "$1\"$2\":")
        // The converted text is balanced and cleaned once more before Gson parsing.
        val balanced = sanitizeJsonLine(fixTrailingBraces(balanceObjectBraces(rubyAsJson)))

        return parseArguments(gson, balanced).orEmpty()
    }

    /**
     * Scans one character at a time and tracks whether it is inside a single- or double-quoted
     * string; only a => outside quotes becomes a colon.
     */
    private fun replaceArrowsOutsideStrings(text: String): String {
        val out = StringBuilder(text.length)
        var quote: Char? = null
        var escaped = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (quote != null) {
                out.append(c)
                // Inside a string, a backslash makes the next character literal, so an escaped
                // quote does not end the string.
                if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == quote) quote = null
            } else if (c == '"' || c == '\'') {
                quote = c
                out.append(c)
            } else if (c == '=' && i + 1 < text.length && text[i + 1] == '>') {
                out.append(':')
                i++
            } else {
                out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /**
     * Emits every inline call found, plus the text between calls as separate text events; returns
     * false without emitting anything when no call completes.
     */
    private fun tryEmitInlineToolCalls(text: String): Boolean {
        val sanitized = sanitizeInlineToolMarkup(text)
        if (!inlineToolCallStartRegex.containsMatchIn(sanitized)) return false

        var cursor = 0
        var textStart = 0
        var emittedAny = false
        while (cursor < sanitized.length) {
            val match = inlineToolCallStartRegex.find(sanitized, cursor) ?: break
            // The text from the end of the last emitted call up to this match is the candidate
            // prefix.
            val prefix = sanitized.substring(textStart, match.range.first).trim()

            val name = match.groupValues.getOrNull(1)?.trim().orEmpty()
            if (name.isBlank()) {
                // A skipped match only advances the cursor; textStart stays put, so the skipped
                // text becomes part of the next prefix or the suffix.
                cursor = match.range.last + 1
                continue
            }

            // The argument object starts at the first brace at or after the match start; a match
            // without a complete balanced object is skipped.
            val braceStart = sanitized.indexOf('{', startIndex = match.range.first)
            if (braceStart < 0) {
                cursor = match.range.last + 1
                continue
            }
            val rawArgsObject = extractBalancedJsonObject(sanitized, braceStart)
            if (rawArgsObject == null) {
                cursor = match.range.last + 1
                continue
            }

            val args = parseArguments(gson, sanitizeJsonLine(fixTrailingBraces(rawArgsObject))).orEmpty()
            // The prefix is emitted only after a call is confirmed, and only if it holds more than
            // fence or tag leftovers.
            if (prefix.isNotEmpty() && !isToolMarkupNoise(prefix)) {
                emit(StreamingPayload(type = "text", content = normalizeStreamText(prefix)), "inline-tool-prefix")
            }
            emit(StreamingPayload(type = "tool", name = name, arguments = args), "inline-tool")
            emittedAny = true
            // Scanning resumes right after the argument object, so its contents are not rescanned
            // as new calls.
            cursor = braceStart + rawArgsObject.length
            textStart = cursor
        }

        if (!emittedAny) return false

        // Prefix and suffix come from the sanitized copy, so fences and tool tags never appear in
        // the emitted text.
        val suffix = sanitized.substring(textStart).trim()
        if (suffix.isNotEmpty() && !isToolMarkupNoise(suffix)) {
            emit(StreamingPayload(type = "text", content = normalizeStreamText(suffix)), "inline-tool-suffix")
        }
        return true
    }

    /**
     * Markup is replaced with spaces rather than removed, so the words on either side do not
     * merge.
     */
    private fun sanitizeInlineToolMarkup(text: String): String =
        text.replace(markdownCodeFenceOpenRegex, " ")
            .replace("```json", " ")
            .replace("```", " ")
            .replace(openToolCallTagRegex, " ")
            .replace(closeToolCallTagRegex, " ")
            .replace(xmlClosingJunkRegex, " ")

    /**
     * Text made only of closing tags, dots and backticks counts as noise; for example, ``` .
     * cleans to empty.
     */
    private fun isToolMarkupNoise(text: String): Boolean {
        val cleaned = text.replace(xmlClosingJunkRegex, " ")
            .replace(Regex("[.`]+"), " ")
            .trim()
        return cleaned.isEmpty()
    }

    /**
     * All three checks must hold: an arrow, a Ruby tool name, and an args arrow written with or
     * without a space.
     */
    private fun isLikelyRubyToolPayloadStart(text: String): Boolean {
        if (!text.contains("=>")) return false
        if (!rubyToolNameRegex.containsMatchIn(text)) return false
        return text.contains("args =>") || text.contains("args=>")
    }

    /**
     * Splits the text around [TOOL_CALL] blocks and emits the prefix text, each call (or its body
     * as text) and the suffix; unlike the inline path, the surrounding text is not filtered for
     * noise.
     */
    private fun tryEmitBracketToolCalls(text: String): Boolean {
        if (!text.contains("[TOOL_CALL]")) return false

        val matches = bracketToolCallRegex.findAll(text).toList()
        if (matches.isEmpty()) return false

        var cursor = 0
        for (match in matches) {
            val prefix = text.substring(cursor, match.range.first).trim()
            if (prefix.isNotEmpty()) {
                emit(StreamingPayload(type = "text", content = normalizeStreamText(prefix)), "bracket-tool-prefix")
            }

            val body = match.groupValues.getOrNull(1)?.trim().orEmpty()
            val toolPayload = parseBracketToolPayload(body)
            // A body that matches no tool shape is kept as text rather than dropped.
            if (toolPayload != null) {
                emit(toolPayload, "bracket-tool")
            } else if (body.isNotEmpty()) {
                emit(StreamingPayload(type = "text", content = normalizeStreamText(body)), "bracket-tool-fallback-text")
            }

            cursor = match.range.last + 1
        }

        val suffix = text.substring(cursor).trim()
        if (suffix.isNotEmpty()) {
            emit(StreamingPayload(type = "text", content = normalizeStreamText(suffix)), "bracket-tool-suffix")
        }
        // Returns true once any bracket block matched, even if every body was empty and nothing
        // was emitted for it.
        return true
    }

    private fun parseBracketToolPayload(rawBody: String): StreamingPayload? {
        // The prefixes are removed in this order so that ```json is not reduced to a leftover
        // json.
        val body = rawBody.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        if (body.isEmpty()) return null

        // Only a body wrapped in braces is tried as JSON. The name comes from name, tool or
        // tool_name, and the arguments from arguments, args or input, with the first present field
        // winning.
        if (body.startsWith("{") && body.endsWith("}")) {
            runCatching {
                gson.fromJson(body, JsonElement::class.java)
            }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.let { obj ->
                val name = obj["name"]?.asString ?: obj["tool"]?.asString ?: obj["tool_name"]?.asString
                val argsElement = obj["arguments"] ?: obj["args"] ?: obj["input"]
                val (argsMap, argumentsJson) = parseArgumentsElement(gson, argsElement)
                // An object without a usable name falls through to the later shapes.
                if (!name.isNullOrBlank()) {
                    return StreamingPayload(
                        type = "tool",
                        name = name,
                        arguments = argsMap,
                        argumentsJson = argumentsJson,
                    )
                }
            }
        }

        val nameWithJsonMatch = toolNameAndJsonRegex.matchEntire(body)
        if (nameWithJsonMatch != null) {
            val name = nameWithJsonMatch.groupValues.getOrNull(1)?.trim().orEmpty()
            val argsRaw = nameWithJsonMatch.groupValues.getOrNull(2)?.trim().orEmpty()
            if (name.isNotBlank()) {
                // An empty JSON part gives a call with no arguments.
                val args = if (argsRaw.isNotBlank()) parseArguments(gson, argsRaw).orEmpty() else emptyMap()
                return StreamingPayload(type = "tool", name = name, arguments = args)
            }
        }

        // Last shape: the text up to the first space must be a valid tool name and the rest is
        // read as flags. A body that is a bare name yields a call with an empty argument map.
        val firstSpace = body.indexOf(' ')
        val name = if (firstSpace == -1) body else body.substring(0, firstSpace)
        if (toolNameRegex.matches(name)) {
            val argsPart = if (firstSpace == -1) "" else body.substring(firstSpace + 1)
            val flagArgs = mutableMapOf<String, Any?>()
            for (argMatch in flagArgumentRegex.findAll(argsPart)) {
                val key = argMatch.groupValues[1].replace('-', '_')
                val value = listOf(
                    argMatch.groupValues.getOrElse(2) { "" },
                    argMatch.groupValues.getOrElse(3) { "" },
                    argMatch.groupValues.getOrElse(4) { "" },
                ).firstOrNull { it.isNotBlank() }.orEmpty()
                if (key.isNotBlank()) {
                    flagArgs[key] = value
                }
            }
            return StreamingPayload(
                type = "tool",
                name = name,
                arguments = flagArgs,
            )
        }

        return null
    }

    private fun parseLooseToolPayload(rawText: String?): StreamingPayload? {
        val candidate = rawText?.trim().orEmpty()
        if (candidate.isEmpty()) return null

        // The whole candidate must match the loose prefix regex before a name is looked for;
        // arguments are optional.
        if (!looseToolPrefixRegex.matches(candidate)) return null

        val name = looseToolNameRegex.find(candidate)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (name.isNullOrBlank()) return null

        val args = parseLooseToolArguments(candidate)
        return StreamingPayload(
            type = "tool",
            name = name,
            arguments = args,
        )
    }

    private fun parseLooseToolArguments(candidate: String): Map<String, Any?> {
        // The arguments are the first brace object after the arguments key; an unterminated object
        // takes the rest of the text and is balanced.
        val argumentsKeyIndex = candidate.indexOf(toolArgumentsKeyLiteral())
        if (argumentsKeyIndex < 0) return emptyMap()
        val braceStart = candidate.indexOf('{', argumentsKeyIndex).takeIf { it >= 0 } ?: return emptyMap()
        val rawArgsObject = extractBalancedJsonObject(candidate, braceStart)
            ?: candidate.substring(braceStart)
        val balancedArgs = balanceObjectBraces(rawArgsObject)
        val sanitizedArgs = sanitizeJsonLine(fixTrailingBraces(balancedArgs))
        return parseArguments(gson, sanitizedArgs).orEmpty()
    }

    /**
     * Keeps the raw line and its newline flag so that a flushed fence is reproduced exactly as it
     * was received.
     */
    private data class PendingMarkdownCodeFence(
        val line: String,
        val hadTrailingNewline: Boolean,
    )

    companion object {
        /**
         * Upper bound on buffered Ruby text; reaching it releases the buffer for parsing even
         * though its braces are unbalanced.
         */
        private const val MAX_PENDING_RUBY_TOOL_BUFFER_CHARS = 24_000
    }
}
