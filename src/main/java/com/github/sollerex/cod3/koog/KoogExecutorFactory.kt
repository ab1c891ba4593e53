package com.github.sollerex.cod3.koog

import ai.koog.prompt.streaming.StreamFrame
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Only appended text reaches the caller; other frame kinds and empty chunks are dropped.
 */
internal fun Flow<StreamFrame>.toTextFlow(): Flow<String> = flow {
    collect { frame ->
        if (frame is StreamFrame.Append) {
            val chunk = frame.text
            if (chunk.isNotEmpty()) emit(chunk)
        }
    }
}
