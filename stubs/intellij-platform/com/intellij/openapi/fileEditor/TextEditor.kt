// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextEditor, the FileEditor of a text file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

/** The default FileEditor of a text file: an Editor over the file's document. */
interface TextEditor : FileEditor {
    fun getEditor(): Editor
}
