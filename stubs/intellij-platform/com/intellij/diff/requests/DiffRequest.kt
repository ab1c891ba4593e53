// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffRequest, what a diff window shows.
package com.intellij.diff.requests

/** What one diff window (or panel) shows. */
abstract class DiffRequest {
    abstract val title: String?
}
