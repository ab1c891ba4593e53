// Stand-in for the IntelliJ Platform (the host, which can't be had here): Project with the members Cod3 calls.
// StandInHost.openProject(dir) makes one (com.intellij.standin.ProjectImpl): name = folder name,
// basePath = folder path, services of its own, disposed when closed.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

interface Project : ComponentManager {
    val name: String
    val basePath: String?
    val isOpen: Boolean
    val locationHash: String
}
