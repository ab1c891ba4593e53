// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionProviderID with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion

/** Names an inline completion provider. */
data class InlineCompletionProviderID(val id: String)
