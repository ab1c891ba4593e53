// Stand-in for the IntelliJ Platform (the host, which can't be had here): ParametersListUtil with the members Cod3 calls —
// splits a command line at unquoted white space; double quotes (and single quotes when supported) group,
// a backslash escapes the next character.
package com.intellij.util.execution

object ParametersListUtil {
    @JvmStatic
    fun parse(parameterString: String): List<String> = parse(parameterString, false, false)

    @JvmStatic
    fun parse(parameterString: String, keepQuotes: Boolean): List<String> = parse(parameterString, keepQuotes, false)

    /** With [keepQuotes] the quote characters stay in the arguments. */
    @JvmStatic
    fun parse(parameterString: String, keepQuotes: Boolean, supportSingleQuotes: Boolean): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inToken = false
        var quote: Char? = null
        var i = 0
        val s = parameterString
        while (i < s.length) {
            val ch = s[i]
            when {
                quote != null -> {
                    if (ch == '\\' && quote == '"' && i + 1 < s.length && (s[i + 1] == '"' || s[i + 1] == '\\')) {
                        if (keepQuotes) current.append(ch)
                        current.append(s[i + 1]); i++
                    } else if (ch == quote) {
                        if (keepQuotes) current.append(ch)
                        quote = null
                    } else {
                        current.append(ch)
                    }
                }
                ch == '"' || (supportSingleQuotes && ch == '\'') -> {
                    quote = ch; inToken = true
                    if (keepQuotes) current.append(ch)
                }
                ch == '\\' && i + 1 < s.length && (s[i + 1] == '"' || s[i + 1] == '\'' || s[i + 1] == '\\' || s[i + 1].isWhitespace()) -> {
                    if (keepQuotes) current.append(ch)
                    current.append(s[i + 1]); i++; inToken = true
                }
                ch.isWhitespace() -> {
                    if (inToken) { result += current.toString(); current.setLength(0); inToken = false }
                }
                else -> { current.append(ch); inToken = true }
            }
            i++
        }
        if (inToken) result += current.toString()
        return result
    }

    /** Joins arguments into one command line, quoting those with white space or quotes. */
    @JvmStatic
    fun join(parameters: List<String>): String = parameters.joinToString(" ") { escape(it) }

    @JvmStatic
    fun join(vararg parameters: String): String = join(parameters.toList())

    private fun escape(p: String): String {
        if (p.isEmpty()) return "\"\""
        if (p.none { it.isWhitespace() || it == '"' }) return p
        return "\"" + p.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
