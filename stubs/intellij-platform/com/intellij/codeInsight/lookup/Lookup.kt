// Stand-in for the IntelliJ Platform (the host, which can't be had here): Lookup, a code completion popup.
package com.intellij.codeInsight.lookup

/** The code completion popup of an editor. */
interface Lookup
