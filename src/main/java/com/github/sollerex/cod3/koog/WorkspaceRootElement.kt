package com.github.sollerex.cod3.koog

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Coroutine context element carrying the workspace root path.
class WorkspaceRootElement(val root: Path?) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion Key lets the element be read back with coroutineContext[WorkspaceRootElement].
     */
    companion object Key : CoroutineContext.Key<WorkspaceRootElement>
}
