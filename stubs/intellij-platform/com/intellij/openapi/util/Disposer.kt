// Stand-in for the IntelliJ Platform (the host, which can't be had here): Disposer with the members Cod3 calls —
// a parent/child tree; disposing a parent disposes its children first (last registered first).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
    private val lock = Any()
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed: MutableSet<Disposable> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Ties [child] to [parent]: it is disposed when the parent is. A child of a disposed parent is disposed at once. */
    fun register(parent: Disposable, child: Disposable) {
        if (isDisposed(parent)) {
            dispose(child)
            return
        }
        synchronized(lock) {
            parents.remove(child)?.let { old -> children[old]?.removeIf { it === child } }
            children.getOrPut(parent) { mutableListOf() }.add(child)
            parents[child] = parent
        }
    }

    fun dispose(disposable: Disposable) {
        val kids: List<Disposable>
        synchronized(lock) {
            if (!disposed.add(disposable)) return
            kids = children.remove(disposable)?.toList().orEmpty()
            parents.remove(disposable)?.let { p -> children[p]?.removeIf { it === disposable } }
        }
        for (kid in kids.asReversed()) dispose(kid)
        try {
            disposable.dispose()
        } catch (t: Throwable) {
            Logger.getInstance(Disposer::class.java).error("Dispose of $disposable failed", t)
        }
    }

    fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

    fun newDisposable(): Disposable = newDisposable("newDisposable")

    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString(): String = debugName
    }

    fun newDisposable(parent: Disposable, debugName: String): Disposable = newDisposable(debugName).also { register(parent, it) }
}
