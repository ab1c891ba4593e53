// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditorPolicy, how a provider's editor stands next to the default text editor.
package com.intellij.openapi.fileEditor

enum class FileEditorPolicy {
    /** Shown together with the default text editor, after it. */
    NONE,

    /** The default text editor is not made for the file. */
    HIDE_DEFAULT_EDITOR,
}
