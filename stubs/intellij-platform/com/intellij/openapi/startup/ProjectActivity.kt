// Stand-in for the IntelliJ Platform (the host, which can't be had here): ProjectActivity, run by
// StandInHost.openProject() for each `postStartupActivity` of plugin.xml.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
