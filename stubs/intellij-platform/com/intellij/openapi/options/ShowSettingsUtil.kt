// Stand-in for the IntelliJ Platform (the host, which can't be had here): ShowSettingsUtil, the entry point to the Settings dialog.
package com.intellij.openapi.options

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.project.Project

abstract class ShowSettingsUtil {
    /**
     * Opens the Settings dialog (modal) with the page whose id or display name is [nameToSelect]
     * selected, or the first page when it is null or not found.
     */
    abstract fun showSettingsDialog(project: Project?, nameToSelect: String?)

    companion object {
        @JvmStatic
        fun getInstance(): ShowSettingsUtil = ShowSettingsUtilImpl.INSTANCE
    }
}
