// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffContent, one side of a diff.
package com.intellij.diff.contents

/** One side of a diff request, made by DiffContentFactory. The stand-in's contents are texts (see StandInDiffContent). */
interface DiffContent
