/*
 * Lazily yields a throwable, then its causes and suppressed exceptions in breadth-first order.
 */
package com.github.sollerex.cod3.acp

import java.util.ArrayDeque
import java.util.HashSet

internal fun Throwable.walkThrowableTree(): Sequence<Throwable> = sequence {
    val pending = ArrayDeque<Throwable>()
    val seen = HashSet<Throwable>()
    pending.add(this@walkThrowableTree)

    while (pending.isNotEmpty()) {
        val current = pending.removeFirst()
        // The seen set skips repeats, so cyclic cause chains still end.
        if (!seen.add(current)) continue
        yield(current)
        current.cause?.let(pending::addLast)
        current.suppressed.forEach(pending::addLast)
    }
}
