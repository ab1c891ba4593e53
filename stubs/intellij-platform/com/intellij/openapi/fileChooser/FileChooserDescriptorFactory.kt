// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileChooserDescriptorFactory with the members Cod3 calls.
package com.intellij.openapi.fileChooser

object FileChooserDescriptorFactory {
    /** Picks exactly one file (no folders). */
    @JvmStatic
    fun createSingleFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false)
}
