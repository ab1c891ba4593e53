// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileSaverDescriptor with the members Cod3 calls.
package com.intellij.openapi.fileChooser

/** Describes a save dialog: its title, description, and the allowed file [extensions] (without dots). */
class FileSaverDescriptor(title: String, description: String, vararg extensions: String) : FileChooserDescriptor(true, false) {
    val extensions: List<String> = extensions.toList()

    init {
        this.title = title
        this.description = description
    }
}
