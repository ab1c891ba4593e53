// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileTypes with the members Cod3 calls.
package com.intellij.openapi.fileTypes

object FileTypes {
    @JvmField val PLAIN_TEXT: FileType = PlainTextFileType.INSTANCE

    /** The type of a file nothing matches (binary, as the IDE treats it). */
    @JvmField val UNKNOWN: FileType = StandInFileType("UNKNOWN", "Unknown", emptyList(), isBinary = true, label = "")
}
