// Stand-in for the IntelliJ Platform (the host, which can't be had here): ContentManagerListener, told of tab changes.
package com.intellij.ui.content

/** Told when contents are added, removed (asked first: consume the event to keep it) or selected. */
interface ContentManagerListener {
    fun contentAdded(event: ContentManagerEvent) {}
    fun contentRemoved(event: ContentManagerEvent) {}
    fun contentRemoveQuery(event: ContentManagerEvent) {}
    fun selectionChanged(event: ContentManagerEvent) {}
}
