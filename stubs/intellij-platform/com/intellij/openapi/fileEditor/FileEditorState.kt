// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditorState, what a FileEditor can restore.
package com.intellij.openapi.fileEditor

/** The state of a FileEditor (caret, scroll position …) that setState restores. */
interface FileEditorState
