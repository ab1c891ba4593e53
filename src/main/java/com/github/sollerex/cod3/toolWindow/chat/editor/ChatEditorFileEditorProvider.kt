/*
 * Opens chat sessions as editor tabs. The provider accepts only ChatEditorVirtualFile and asks the
 * project's ChatControllerRegistry for a panel tied to the file's chatId. It wraps that panel in a
 * minimal FileEditor, or wraps a padded label panel when the registry returns null, so the tab
 * opens either way. HIDE_DEFAULT_EDITOR stops the platform's text editor for the plain-text light
 * file from showing beside it. The inner editor keeps no state, never reports a modification and
 * stays valid until the project is disposed.
 */
package com.github.sollerex.cod3.toolWindow.chat.editor

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.session.ChatControllerRegistry
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import javax.swing.JComponent

class ChatEditorFileEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean = file is ChatEditorVirtualFile

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // The unchecked cast relies on accept, since the platform asks this provider to create
        // editors only for files it accepted.
        val chatFile = file as ChatEditorVirtualFile
        val registry = project.service<ChatControllerRegistry>()
        val panel = registry.createEditorPanel(chatFile.chatId) ?: fallbackPanel()
        return ChatFileEditor(project, file, panel)
    }

    override fun getEditorTypeId(): String = "cod3.chat.editor"

    /**
     * Without this policy the empty plain-text content would also get a default text editor tab.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    private fun fallbackPanel(): JComponent {
        return JBPanel<JBPanel<*>>(BorderLayout()).apply {
            border = JBUI.Borders.empty(12)
            add(JBLabel(MyBundle.message("chat.editor.unavailable")), BorderLayout.NORTH)
        }
    }

    private class ChatFileEditor(
        private val project: Project,
        private val file: VirtualFile,
        private val component: JComponent,
    ) : UserDataHolderBase(), FileEditor {

        override fun getFile(): VirtualFile = file

        override fun getComponent(): JComponent = component

        override fun getPreferredFocusedComponent(): JComponent = component

        override fun getName(): String = MyBundle.message("chat.editor.name")

        /**
         * Incoming editor state is ignored, so reopening a tab restores nothing beyond what the
         * registry's panel holds itself.
         */
        override fun setState(state: FileEditorState) {}

        override fun isModified(): Boolean = false

        /**
         * Validity follows only the project's lifetime, not the file's or the chat's.
         */
        override fun isValid(): Boolean = !project.isDisposed

        override fun selectNotify() {}

        override fun deselectNotify() {}

        override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

        override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

        override fun getCurrentLocation(): FileEditorLocation? = null

        /**
         * Nothing is released here; the panel obtained from the registry is not disposed by this
         * editor.
         */
        override fun dispose() {}
    }
}
