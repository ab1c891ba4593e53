// Stand-in for the IntelliJ Platform (the host, which can't be had here): the text behind a DiffContent.
package com.intellij.standin

import com.intellij.diff.contents.DiffContent

/** A diff side: a text read when the diff is shown, and the name of the file it came from, if any. */
class StandInDiffContent(val fileName: String?, private val load: () -> String) : DiffContent {
    fun text(): String = load()
}
