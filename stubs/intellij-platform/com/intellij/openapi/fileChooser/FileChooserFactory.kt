// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileChooserFactory with the members Cod3 calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileFilter

/** Makes the stand-in's file dialogs (Swing JFileChooser). */
open class FileChooserFactory {
    fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog =
        SwingFileSaverDialog(descriptor, project)

    companion object {
        private val instance = FileChooserFactory()

        @JvmStatic
        fun getInstance(): FileChooserFactory = instance
    }
}

private class SwingFileSaverDialog(
    private val descriptor: FileSaverDescriptor,
    private val project: Project?,
) : FileSaverDialog {
    /**
     * Shows a save dialog in the project folder (else the home folder) with [filename] filled in.
     * A name without one of the allowed extensions gets the first one; an existing file is only
     * returned after the user agrees to overwrite it.
     */
    override fun save(filename: String?): VirtualFileWrapper? {
        val parent: Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val chooser = JFileChooser(project?.basePath ?: System.getProperty("user.home"))
        chooser.dialogTitle = descriptor.title
        chooser.fileSelectionMode = JFileChooser.FILES_ONLY
        if (descriptor.extensions.isNotEmpty()) {
            chooser.fileFilter = object : FileFilter() {
                override fun accept(f: File): Boolean =
                    f.isDirectory || descriptor.extensions.any { f.name.endsWith(".$it", ignoreCase = true) }

                override fun getDescription(): String = descriptor.extensions.joinToString(", ") { "*.$it" }
            }
        }
        if (!filename.isNullOrBlank()) chooser.selectedFile = File(chooser.currentDirectory, withExtension(filename))
        while (true) {
            if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null
            val chosen = chooser.selectedFile ?: return null
            val file = File(chosen.parentFile, withExtension(chosen.name))
            if (file.exists()) {
                val answer = JOptionPane.showConfirmDialog(
                    parent, "${file.name} already exists.\nDo you want to replace it?",
                    descriptor.title.orEmpty(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                )
                if (answer != JOptionPane.YES_OPTION) continue
            }
            return VirtualFileWrapper(file)
        }
    }

    private fun withExtension(name: String): String {
        val extensions = descriptor.extensions
        if (extensions.isEmpty() || extensions.any { name.endsWith(".$it", ignoreCase = true) }) return name
        return "$name.${extensions.first()}"
    }
}
