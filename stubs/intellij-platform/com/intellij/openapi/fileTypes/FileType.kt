// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileType with the members Cod3 calls.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
    val name: String
    val description: String
    val defaultExtension: String
    val icon: Icon?
    val isBinary: Boolean
    val isReadOnly: Boolean get() = false
    val displayName: String get() = name
}
