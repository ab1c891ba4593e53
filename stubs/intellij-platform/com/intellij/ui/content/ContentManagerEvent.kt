// Stand-in for the IntelliJ Platform (the host, which can't be had here): ContentManagerEvent, what ContentManagerListener hears.
package com.intellij.ui.content

import java.util.EventObject

/** One change of a content manager: the content, its index and whether it was added, removed or selected. */
class ContentManagerEvent(
    source: ContentManager,
    val content: Content,
    val index: Int,
    val operation: ContentOperation,
) : EventObject(source) {
    var isConsumed: Boolean = false
        private set

    fun consume() {
        isConsumed = true
    }

    enum class ContentOperation { add, remove, undefined }
}
