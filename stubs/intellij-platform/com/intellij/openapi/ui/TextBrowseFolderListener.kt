// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextBrowseFolderListener with the members Cod3 calls.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter

/**
 * What the browse button of a [TextFieldWithBrowseButton] does: opens a file chooser set up by
 * [descriptor], starting at the field's path (else the project folder), and puts the chosen path
 * into the field.
 */
open class TextBrowseFolderListener(
    private val descriptor: FileChooserDescriptor,
    private val project: Project?,
) {
    internal fun browse(field: TextFieldWithBrowseButton) {
        val current = field.text.trim().takeIf { it.isNotEmpty() }?.let(::File)
        val start = current?.takeIf { it.exists() } ?: project?.basePath?.let(::File)
        val chooser = JFileChooser(start?.let { if (it.isDirectory) it else it.parentFile })
        if (current != null && current.isFile) chooser.selectedFile = current
        chooser.dialogTitle = descriptor.title
        chooser.fileSelectionMode = when {
            descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
            descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
            else -> JFileChooser.FILES_ONLY
        }
        chooser.isAcceptAllFileFilterUsed = false
        chooser.fileFilter = object : FileFilter() {
            override fun accept(f: File): Boolean = f.isDirectory || descriptor.accepts(f)

            override fun getDescription(): String = descriptor.description ?: descriptor.title ?: "Files"
        }
        val window = SwingUtilities.getWindowAncestor(field)
        if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            val chosen = chooser.selectedFile ?: return
            field.text = chosen.absolutePath
        }
    }
}
