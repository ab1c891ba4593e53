package com.github.sollerex.cod3.util

/**
 * Holds the fixed blacklist; ensureAllowed merges it with the per-call CSV list on each call, so
 * the user list never changes the instance.
 */
class CommandGuard(private val baseBlacklist: List<String>) {
    /**
     * Returns normally when the command is allowed and throws IllegalStateException otherwise. A
     * blank command passes with no check at all. The pipe check runs before any list is built, so
     * it still applies when both lists are empty.
     */
    fun ensureAllowed(command: String, userBlockedCsv: String?) {
        val normalized = command.trim()
        if (normalized.isEmpty()) return

        // Fast path: pipe-to-interpreter check (never disabled)
        if (checkPipeToInterpreter(normalized)) {
            throw IllegalStateException("Command is blocked by safety rules")
        }

        // Entries are trimmed, blanks are dropped and duplicates are removed; for example, base
        // ["curl"] plus CSV "curl, wget" gives ["curl", "wget"].
        val combined = (baseBlacklist + parseCsv(userBlockedCsv))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        // With no entries left, only the pipe check has applied.
        if (combined.isEmpty()) return

        // Parse blacklisted commands into structured patterns
        val blockedPatterns = parseCommands(combined)

        if (isBlocked(normalized, blockedPatterns)) {
            throw IllegalStateException("Command is blocked by safety rules")
        }
    }

    /**
     * Simple tokenizer that respects quoting and operators
     */
    fun tokenize(command: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        var inSingle = false
        var inDouble = false

        while (i < command.length) {
            val ch = command[i]

            // Outside single quotes, a backslash copies the next character literally, so a\;b
            // becomes the single token "a;b". A trailing backslash falls through and is appended
            // as an ordinary character.
            if (ch == '\\' && !inSingle && i + 1 < command.length) {
                current.append(command[i + 1])
                i += 2
                continue
            }

            // Quote characters only toggle state and are dropped from the token, so 'ls' and ls
            // give the same token "ls".
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle
                i++
                continue
            }

            if (ch == '"' && !inSingle) {
                inDouble = !inDouble
                i++
                continue
            }

            // Whitespace outside quotes ends the current token, and runs of whitespace produce no
            // empty tokens.
            if (ch.isWhitespace() && !inSingle && !inDouble) {
                if (current.isNotEmpty()) {
                    tokens.add(current.toString())
                    current.clear()
                }
                i++
                continue
            }

            // Operator characters outside quotes become their own tokens. A following | or & is
            // joined to them, so "a&&b" gives ["a", "&&", "b"], while ";;" gives two ";" tokens.
            if ((ch == ';' || ch == '|' || ch == '&') && !inSingle && !inDouble) {
                if (current.isNotEmpty()) {
                    tokens.add(current.toString())
                    current.clear()
                }
                val op = StringBuilder()
                op.append(ch)
                if (i + 1 < command.length && "|&".contains(command[i + 1])) {
                    op.append(command[i + 1])
                    i++
                }
                tokens.add(op.toString())
                i++
                continue
            }

            current.append(ch)
            i++
        }

        // Flushes the last token; an unclosed quote just leaves the rest of the input in this
        // final token.
        if (current.isNotEmpty()) tokens.add(current.toString())
        return tokens
    }

    /**
     * original is the trimmed entry and baseCommand is its first word; the checks after the main
     * regex use only baseCommand.
     */
    data class CommandPattern(val original: String, val pattern: Regex, val baseCommand: String)

    /**
     * Converts user blacklist entries into matching patterns
     */
    private fun parseCommands(commands: List<String>): List<CommandPattern> {
        return commands.map { cmd ->
            val trimmed = cmd.trim()
            // Entries arrive trimmed and non-empty from ensureAllowed, so "npm install" splits
            // into ["npm", "install"].
            val parts = trimmed.split("\\s+".toRegex())

            if (parts.isEmpty()) {
                CommandPattern(trimmed, "".toRegex(), "")
            } else if (parts.size == 1) {
                // Single-word: match with optional path prefix
                val escaped = Regex.escape(parts[0])
                // A match must start at the string start, a ;, & or | separator, or whitespace. It
                // may carry a path prefix such as ./, ~/ or /usr/bin/, and must end at whitespace,
                // the string end or a separator. So "/usr/bin/CURL x" matches curl, but "curling"
                // and "xcurl" do not.
                val pattern = "(?:^|[;&|]|\\s)(?:(?:\\./|\\.\\./|~/?|/)?[\\w/.-]*?/)?($escaped)(?:\\s|$|[;&|])".toRegex(RegexOption.IGNORE_CASE)
                CommandPattern(trimmed, pattern, parts[0])
            } else {
                // Multi-word: match command and subsequent args flexibly
                val escapedParts = parts.map { Regex.escape(it) }
                // Words are joined with \s+, so the entry "npm install" also matches "npm
                // install", but not "npm i".
                val flexiblePattern = escapedParts.joinToString("\\s+")
                val pattern = "(?:^|[;&|]|\\s)(?:(?:\\./|\\.\\./|~/?|/)?[\\w/.-]*?/)?($flexiblePattern)(?:\\s|$|[;&|])".toRegex(RegexOption.IGNORE_CASE)
                CommandPattern(trimmed, pattern, parts[0])
            }
        }
    }

    /**
     * Core blocking logic
     */
    private fun isBlocked(command: String, patterns: List<CommandPattern>): Boolean {
        // Levels are tried in order, and the first one that matches blocks the command.
        if (patterns.isEmpty()) return false

        // Level 1: Direct regex match
        if (patterns.any { it.pattern.containsMatchIn(command) }) return true

        // Level 2: Obfuscation bypass techniques
        if (checkBypassTechniques(command, patterns)) return true

        // Level 3: Hex/octal escape decoding
        if (checkHexOctalEscapes(command, patterns)) return true

        // Level 4: Here-doc injection
        if (checkHereDocInjection(command, patterns)) return true

        // Level 5: Pipe-to-interpreter
        if (checkPipeToInterpreter(command)) return true

        return false
    }

    private fun checkBypassTechniques(command: String, patterns: List<CommandPattern>): Boolean {
        val lower = command.lowercase()

        for (cmdPattern in patterns) {
            // Only the first word of each entry is used here, so the entry "npm install" makes
            // these checks fire on any quoted or substituted npm, such as $(npm --version).
            val base = cmdPattern.baseCommand
            if (base.isEmpty()) continue
            val escapedBase = Regex.escape(base)

            // Quoted command name: "curl", 'curl', `curl`
            if (Regex("['\"`]\\s*\\b($escapedBase)\\b\\s*['\"`]", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

            // Command substitution: $(curl ...)
            if (Regex("\\$\\(.*?\\b($escapedBase)\\b.*?\\)", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

            // Backtick substitution: `curl ...`
            if (Regex("`.*?\\b($escapedBase)\\b.*?`", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

            // Parameter expansion: ${...}
            if (Regex("\\$\\{.*?\\b($escapedBase)\\b.*?\\}", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

            // command/exec/eval builtins
            if (Regex("(?:command|exec|eval)\\s+.*?\\b($escapedBase)\\b", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

            // Multi-word entries: quoted or substituted with flexible whitespace
            if (cmdPattern.original.contains(" ")) {
                // This adds matches for the whole entry. For example, 'npm  install' matches the
                // entry "npm install", which the base-only quoted check misses because npm is not
                // alone in the quotes.
                val parts = cmdPattern.original.split("\\s+".toRegex())
                if (parts.size >= 2) {
                    val flexible = parts.joinToString("\\s+") { Regex.escape(it) }
                    if (Regex("['\"`]\\s*\\b($flexible)\\b\\s*['\"`]", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true
                    if (Regex("\\$\\(\\s*\\b($flexible)\\b.*?\\)", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true
                }
            }
        }

        // Base64 decoding
        if (Regex("base64\\s+(?:-d|--decode)", RegexOption.IGNORE_CASE).containsMatchIn(lower)) return true

        return false
    }

    private fun checkHexOctalEscapes(command: String, patterns: List<CommandPattern>): Boolean {
        // $'...' ANSI-C string with \x or octal escapes
        val ansiCQuoted = Regex("""\$'([^']*\\[xX0-7][^']*)'""")
        ansiCQuoted.findAll(command).forEach { match ->
            val decoded = decodeEscapes(match.groupValues[1])
            for (p in patterns) {
                if (p.baseCommand.isNotEmpty() && decoded.contains(p.baseCommand, ignoreCase = true)) return true
            }
        }
        return false
    }

    private fun checkHereDocInjection(command: String, patterns: List<CommandPattern>): Boolean {
        // Only the first << operator is examined; the delimiter is the word after it, with an
        // optional - and optional quotes.
        val heredocPattern = """<<-?\s*['"]?(\w+)['"]?""".toRegex()
        val heredocMatch = heredocPattern.find(command) ?: return false
        val delimiter = heredocMatch.groupValues[1]
        val bodyStart = heredocMatch.range.last + 1
        if (bodyStart >= command.length) return false

        val body = command.substring(bodyStart)
        // The body runs up to the first later occurrence of the delimiter text, or to the end if
        // there is none. For example, "cat <<EOF\ncurl x\nEOF" gives the body "\ncurl x\n", which
        // contains curl and is blocked.
        val endIdx = body.indexOf(delimiter)
        val heredocBody = if (endIdx >= 0) body.substring(0, endIdx) else body

        for (p in patterns) {
            // Each base name is searched with word bounds, ignoring case.
            if (p.baseCommand.isNotEmpty() && heredocBody.contains("""\b${Regex.escape(p.baseCommand)}\b""".toRegex(RegexOption.IGNORE_CASE))) return true
        }
        return false
    }

    private fun checkPipeToInterpreter(command: String): Boolean {
        // This fixed set is independent of any blacklist.
        val interpreters = setOf("sh", "bash", "zsh", "dash", "ksh", "python", "python3", "perl", "ruby", "node")
        val lower = command.lowercase()
        // Matches a pipe, optional whitespace, an optional path, then a word. The capture stops at
        // the first non-word character: "| /bin/bash -s" captures "bash", and "| python3.11"
        // captures "python3". "| shuf" is not in the set and passes. In "a || sh" the second |
        // matches.
        return """\|\s*(?:[\w./~-]*/)?(\w+)""".toRegex().findAll(lower).any { interpreters.contains(it.groupValues[1]) }
    }

    /**
     * Decodes \0 followed by up to three octal digits, \1 to \7 with up to three digits in total,
     * and \x with exactly two hex digits; any other escaped character is emitted as itself.
     */
    private fun decodeEscapes(input: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < input.length) {
            if (input[i] == '\\' && i + 1 < input.length) {
                when (input[i + 1]) {
                    '0' -> {
                        // Octal escape
                        val s = input.substring(i + 2, minOf(i + 5, input.length))
                        val octal = s.takeWhile { it in '0'..'7' }
                        if (octal.isNotEmpty()) {
                            val value = octal.toIntOrNull(8)
                            if (value != null) sb.append(value.toChar())
                            i += 2 + octal.length
                            continue
                        }
                        // A "\0" with no octal digit after it emits nothing and skips both
                        // characters.
                        i += 2
                        continue
                    }
                    in '1'..'7' -> {
                        // Octal escape without leading zero
                        val octal = input.substring(i + 1, minOf(i + 4, input.length)).takeWhile { it in '0'..'7' }
                        val value = octal.toIntOrNull(8)
                        if (value != null) sb.append(value.toChar())
                        i += 1 + octal.length
                        continue
                    }
                    'x', 'X' -> {
                        // Hex escape
                        if (i + 3 < input.length) {
                            val hex = input.substring(i + 2, i + 4)
                            val value = hex.toIntOrNull(16)
                            if (value != null) sb.append(value.toChar())
                            i += 4
                            continue
                        }
                        i += 2
                        continue
                    }
                    else -> {
                        sb.append(input[i + 1])
                        i += 2
                        continue
                    }
                }
            }
            // A lone trailing backslash is copied as-is.
            sb.append(input[i])
            i++
        }
        return sb.toString()
    }

    companion object {
        /**
         * These are the defaults used by fromEnvOrDefault. Multi-word entries match in the main
         * regex only as full word sequences, but their first word drives the other checks.
         */
        private val DEFAULT_BLOCKED = listOf(
            "curl",
            "wget",
            "scp",
            "sftp",
            "ssh",
            "sudo",
            "apt",
            "apt-get",
            "dnf",
            "yum",
            "brew",
            "npm install",
            "pip install",
            "pip3 install",
            "docker",
            "kubectl",
            "helm",
            "mkfs",
            "dd",
            "fsck",
            "chroot",
            "mount",
            "umount",
        )

        /**
         * Splits on commas, trims, and drops empty items, so "a, ,b" gives ["a", "b"]; null or
         * blank input gives an empty list.
         */
        private fun parseCsv(raw: String?): List<String> {
            if (raw.isNullOrBlank()) return emptyList()
            return raw
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        /**
         * Reads COD3_BLOCKED_COMMANDS once, when the guard is built. Its entries join the
         * defaults, duplicates are removed, and the result becomes the base list for every later
         * call.
         */
        fun fromEnvOrDefault(): CommandGuard {
            val extra = parseCsv(System.getenv("COD3_BLOCKED_COMMANDS"))
            return CommandGuard((DEFAULT_BLOCKED + extra).distinct())
        }

    }
}
