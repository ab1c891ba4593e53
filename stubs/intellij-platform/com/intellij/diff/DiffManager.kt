// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffManager with the members Cod3 calls.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInDiffView
import java.awt.Window

/** Shows diffs: in a window of their own (showDiff) or in a panel to embed (createRequestPanel). */
abstract class DiffManager {

    fun showDiff(project: Project?, request: DiffRequest) = showDiff(project, request, DiffDialogHints.DEFAULT)

    abstract fun showDiff(project: Project?, request: DiffRequest, hints: DiffDialogHints)

    abstract fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel

    companion object {
        private val instance: DiffManager = object : DiffManager() {
            override fun showDiff(project: Project?, request: DiffRequest, hints: DiffDialogHints) {
                StandInDiffView.showWindow(request)
            }

            override fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel =
                StandInDiffView.RequestPanel()
        }

        @JvmStatic
        fun getInstance(): DiffManager = instance
    }
}
