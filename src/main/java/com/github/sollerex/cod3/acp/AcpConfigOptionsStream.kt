package com.github.sollerex.cod3.acp

import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sits between an agent's stdout and the ACP SDK. acp-jvm 0.13.1 cannot read select config
 * options (its SessionConfigSelectOptions serializer fails on the option array the protocol
 * sends, kotlin-sdk issue #63), so a session/new answer that carries them fails as a whole. Every
 * "configOptions" array of an incoming message is handed to [onConfigOptions] and passed on
 * emptied, which the SDK reads; the session controls are then built from the arrays handed over.
 * Messages are newline-delimited JSON; lines without that key pass unchanged.
 */
internal class AcpConfigOptionsStream(
    private val source: InputStream,
    private val onConfigOptions: (JsonArray) -> Unit,
) : InputStream() {
    private val reader = source.bufferedReader(Charsets.UTF_8)
    private var current = ByteArray(0)
    private var position = 0

    override fun read(): Int {
        if (!fill()) return -1
        return current[position++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        val count = minOf(len, current.size - position)
        System.arraycopy(current, position, b, off, count)
        position += count
        return count
    }

    override fun available(): Int = current.size - position

    /**
     * Closes the agent's stream itself: the reader's lock is held by a read that is waiting for
     * the next line.
     */
    override fun close() = source.close()

    private fun fill(): Boolean {
        while (position >= current.size) {
            val line = reader.readLine() ?: return false
            current = (rewrite(line) + "\n").toByteArray(Charsets.UTF_8)
            position = 0
        }
        return true
    }

    private fun rewrite(line: String): String {
        if (!line.contains("\"configOptions\"")) return line
        val message = runCatching { Json.parseToJsonElement(line) }.getOrNull() as? JsonObject ?: return line
        return strip(message).toString()
    }

    /**
     * Only object keys count, so a message text that mentions the word is left alone.
     */
    private fun strip(element: JsonElement): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(
                element.mapValues { (key, value) ->
                    if (key == "configOptions" && value is JsonArray) {
                        onConfigOptions(value)
                        JsonArray(emptyList())
                    } else {
                        strip(value)
                    }
                }
            )
            else -> element
        }
}
