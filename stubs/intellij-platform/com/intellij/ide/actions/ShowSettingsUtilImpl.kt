// Stand-in for the IntelliJ Platform (the host, which can't be had here): ShowSettingsUtilImpl with the members Cod3 calls.
package com.intellij.ide.actions

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

class ShowSettingsUtilImpl : ShowSettingsUtil() {
    override fun showSettingsDialog(project: Project?, nameToSelect: String?) {
        showSettingsDialog(project, nameToSelect, null)
    }

    companion object {
        @JvmField
        val INSTANCE: ShowSettingsUtilImpl = ShowSettingsUtilImpl()

        /**
         * Opens the Settings dialog at the page with id [idToSelect] (a display name works too).
         * [filter] is the search text the platform would prefill; the stand-in's dialog has no
         * search, so it is not used. Called off the event thread, the dialog opens on it later.
         */
        @JvmStatic
        fun showSettingsDialog(project: Project?, idToSelect: String?, filter: String?) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater { showSettingsDialog(project, idToSelect, filter) }
                return
            }
            SettingsDialog(project, idToSelect).showDialog()
        }
    }
}
