// Stand-in for the IntelliJ Platform (the host, which can't be had here): StringUtil with the members Cod3 calls.
package com.intellij.openapi.util.text

object StringUtil {
    /** Replaces & < > " ' by their XML entities. */
    @JvmStatic
    fun escapeXmlEntities(text: String): String {
        val sb = StringBuilder(text.length + 16)
        for (ch in text) {
            when (ch) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }
}
