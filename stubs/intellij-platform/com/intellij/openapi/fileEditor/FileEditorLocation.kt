// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileEditorLocation, a place inside a FileEditor.
package com.intellij.openapi.fileEditor

/** A place inside a FileEditor, for navigation history. */
interface FileEditorLocation : Comparable<FileEditorLocation>
