// Stand-in for the IntelliJ Platform (the host, which can't be had here): AlignX with the members Cod3 calls.
package com.intellij.ui.dsl.builder

/** How a cell sits in its row's free width. */
sealed interface AlignX {
    /** At its preferred width on the left. */
    object LEFT : AlignX

    /** At its preferred width, pushed to the right. */
    object RIGHT : AlignX

    /** Stretched over the free width. */
    object FILL : AlignX
}
