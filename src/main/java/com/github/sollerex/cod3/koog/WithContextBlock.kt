/*
 * Calls the block in the current coroutine and returns its result unchanged.
 */
package com.github.sollerex.cod3.koog

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.withContextBlock(block: suspend () -> T): T =
    block()
