// Stand-in for the IntelliJ Platform (the host, which can't be had here): ContentManager with the members Cod3's factory uses.
package com.intellij.ui.content

import javax.swing.JComponent

/** The tabs of a tool window: one content is shown alone, several as closable tabs. */
interface ContentManager {
    val component: JComponent
    val contents: Array<Content>
    val contentCount: Int
    val selectedContent: Content?

    fun addContent(content: Content)
    fun addContent(content: Content, index: Int)

    /** Removes [content] (listeners may veto in contentRemoveQuery); with [dispose], disposes its disposer. */
    fun removeContent(content: Content, dispose: Boolean): Boolean

    fun setSelectedContent(content: Content)
    fun setSelectedContent(content: Content, requestFocus: Boolean)

    fun findContent(displayName: String?): Content?

    fun addContentManagerListener(listener: ContentManagerListener)
    fun removeContentManagerListener(listener: ContentManagerListener)
}
