// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditor with the members Cod3 implements.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** What an editor tab shows for a file: a text editor (TextEditor) or a provider's own component. */
interface FileEditor : Disposable {
    fun getComponent(): JComponent

    /** The component to focus when the tab is opened with focus. */
    fun getPreferredFocusedComponent(): JComponent?

    /** The editor's name (shown when a file has several editors). */
    fun getName(): String

    fun getFile(): VirtualFile? = null

    fun setState(state: FileEditorState)

    fun isModified(): Boolean

    fun isValid(): Boolean

    /** The tab was selected. */
    fun selectNotify() {}

    /** Another tab was selected. */
    fun deselectNotify() {}

    fun addPropertyChangeListener(listener: PropertyChangeListener)

    fun removePropertyChangeListener(listener: PropertyChangeListener)

    fun getCurrentLocation(): FileEditorLocation?
}
