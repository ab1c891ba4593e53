// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileSaverDialog with the members Cod3 calls.
package com.intellij.openapi.fileChooser

/** A save-file dialog; [save] shows it and returns the chosen file, or null when cancelled. */
interface FileSaverDialog {
    fun save(filename: String?): VirtualFileWrapper?
}
