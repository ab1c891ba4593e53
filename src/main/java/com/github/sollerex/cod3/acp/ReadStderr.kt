/*
 * Drains a process's stderr until it closes, logging each non-blank line as a warning and keeping
 * recent lines in a buffer.
 */
package com.github.sollerex.cod3.acp

import java.util.ArrayDeque

internal fun AcpClientService.readStderr(
    process: Process,
    stderrBuffer: ArrayDeque<String>,
) {
    process.errorStream.bufferedReader().useLines { lines ->
        lines.forEach { line ->
            if (line.isBlank()) return@forEach
            // Keep only the most recent stderr lines
            synchronized(stderrBuffer) {
                // Caps the buffer at 80 lines by dropping the oldest first.
                if (stderrBuffer.size >= 80) stderrBuffer.removeFirst()
                stderrBuffer.addLast(line)
            }
            logger.warn("[ACP stderr] $line")
        }
    }
}
