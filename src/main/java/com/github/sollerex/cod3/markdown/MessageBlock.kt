/*
 * Message content as either HTML text blocks or code blocks with an optional language.
 */
package com.github.sollerex.cod3.markdown

sealed interface MessageBlock {
    data class Text(val htmlBody: String) : MessageBlock
    data class Code(val code: String, val language: String?) : MessageBlock
}
