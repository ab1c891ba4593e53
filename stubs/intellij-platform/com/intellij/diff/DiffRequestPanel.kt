// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffRequestPanel with the members Cod3 calls.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import javax.swing.JComponent

/** A diff view to embed in another component; setRequest replaces what it shows. */
interface DiffRequestPanel {
    val component: JComponent

    /** [identity] tells requests apart; the stand-in shows each request it is given. */
    fun setRequest(request: DiffRequest?, identity: Any?)
}
