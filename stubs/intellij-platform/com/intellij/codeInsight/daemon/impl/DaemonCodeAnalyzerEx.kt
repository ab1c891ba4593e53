// Stand-in for the IntelliJ Platform (the host, which can't be had here): DaemonCodeAnalyzerEx with the members Cod3 calls.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

/**
 * The background code analysis. The stand-in has no language analysis, so no document has
 * highlights.
 */
abstract class DaemonCodeAnalyzerEx {
    companion object {
        /**
         * Calls [processor] with each highlight of at least [minSeverity] in [startOffset, endOffset);
         * false when the processor stopped the walk.
         */
        @JvmStatic
        fun processHighlights(
            document: Document,
            project: Project,
            minSeverity: HighlightSeverity?,
            startOffset: Int,
            endOffset: Int,
            processor: (HighlightInfo) -> Boolean,
        ): Boolean = true
    }
}
