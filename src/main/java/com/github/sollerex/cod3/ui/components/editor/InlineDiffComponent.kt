/*
 * Embeds IntelliJ's side-by-side diff viewer in a Swing panel that compares two virtual files. The
 * constructor builds diff content for each file, wraps both in a request titled with the file
 * names, and places the viewer at the panel's center.
 */
package com.github.sollerex.cod3.ui.components.editor

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JPanel

class InlineDiffComponent(
    project: Project,
    leftFile: VirtualFile,
    rightFile: VirtualFile,
) : JPanel(BorderLayout()) {
    init {
        // Keeps the panel transparent so the parent's background shows through around the viewer.
        isOpaque = false

        val contentFactory = DiffContentFactory.getInstance()
        val leftContent = contentFactory.create(project, leftFile)
        val rightContent = contentFactory.create(project, rightFile)

        val leftTitle = leftFile.name
        val rightTitle = rightFile.name
        // For example, comparing a.txt with b.txt gives "Diff: a.txt vs b.txt".
        val requestTitle = "Diff: $leftTitle vs $rightTitle"
        val request = SimpleDiffRequest(
            requestTitle,
            leftContent,
            rightContent,
            leftTitle,
            rightTitle,
        )

        // The project is passed as the parent disposable, so the viewer is disposed with the
        // project, not with this panel. The window argument is null.
        val diffPanel = DiffManager.getInstance().createRequestPanel(project, project, null)
        diffPanel.setRequest(request, DiffDialogHints.DEFAULT)

        add(diffPanel.component, BorderLayout.CENTER)
    }
}
