// Stand-in for the IntelliJ Platform (the host, which can't be had here): ProjectManager with the members Cod3 calls.
package com.intellij.openapi.project

import com.intellij.standin.StandInHost

class ProjectManager private constructor() {
    val openProjects: Array<Project> get() = StandInHost.openProjects().toTypedArray()

    companion object {
        private val INSTANCE = ProjectManager()

        @JvmStatic fun getInstance(): ProjectManager = INSTANCE
    }
}
