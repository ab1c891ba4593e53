// Stand-in for the IntelliJ Platform (the host, which can't be had here): PlainTextFileType with the members Cod3 calls.
package com.intellij.openapi.fileTypes

import java.awt.Color

class PlainTextFileType private constructor() :
    StandInFileType("PLAIN_TEXT", "Plain text", listOf("txt", "text", "log"), false, "txt", Color(0x8C96A0)) {
    companion object {
        @JvmField val INSTANCE = PlainTextFileType()
    }
}
