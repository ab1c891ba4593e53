// Stand-in for the IntelliJ Platform (the host, which can't be had here): HighlightInfo with the members Cod3 calls.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

/** One problem (or other highlight) the code analysis found in a range of a document. */
class HighlightInfo(
    val severity: HighlightSeverity,
    val startOffset: Int,
    val description: String?,
    val toolTip: String?,
)
