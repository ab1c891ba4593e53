// Stand-in for the IntelliJ Platform (the host, which can't be had here): SimpleDiffRequest with the members Cod3 calls.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

/** A two-sided diff: a title, the two contents and a title for each side. */
class SimpleDiffRequest(
    override val title: String?,
    content1: DiffContent,
    content2: DiffContent,
    title1: String?,
    title2: String?,
) : DiffRequest() {
    val contents: List<DiffContent> = listOf(content1, content2)
    val contentTitles: List<String?> = listOf(title1, title2)
}
