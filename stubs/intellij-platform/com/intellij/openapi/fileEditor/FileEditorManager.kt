// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditorManager with the members Cod3 calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

/**
 * The editor tabs of a project. Opening a file makes its FileEditors: those of the plugin.xml
 * fileEditorProvider extensions that accept the file, and a TextEditor over the file's document
 * (unless a provider hides it). [component] is the tab pane the stand-in IDE's window shows.
 */
abstract class FileEditorManager {
    /** Opens (or selects) the file's tab; the file's editors, empty when it can't be opened. */
    abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>

    /** Opens the file's text editor and moves its caret to the descriptor's place. */
    abstract fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor?

    /** The text editor of the selected tab, if the tab has one. */
    abstract val selectedTextEditor: Editor?

    abstract val selectedFiles: Array<VirtualFile>

    abstract val openFiles: Array<VirtualFile>

    abstract fun isFileOpen(file: VirtualFile): Boolean

    abstract fun getEditors(file: VirtualFile): Array<FileEditor>

    abstract fun closeFile(file: VirtualFile)

    /** The stand-in IDE's editor area: one tab per open file. */
    abstract val component: JComponent

    companion object {
        private val managers = ConcurrentHashMap<Project, FileEditorManagerImpl>()

        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = managers.computeIfAbsent(project) { p ->
            FileEditorManagerImpl(p).also { manager ->
                Disposer.register(p, Disposable {
                    managers.remove(p)
                    manager.closeAll()
                })
            }
        }
    }
}
