// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileIconProvider with the members Cod3 implements.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/** Extension (plugin.xml fileIconProvider) giving a file's icon, or null to leave it to others. */
interface FileIconProvider {
    fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon?
}
