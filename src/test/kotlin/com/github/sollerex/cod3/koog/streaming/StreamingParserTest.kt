/*
 * Feeds text into StreamingEventParser in fixed-size pieces and records every StreamingPayload it
 * emits, so the results must not depend on where the pieces split. Two stream forms are covered.
 * The first has one JSON event object per line, mixed with plain text. The second has SSE data
 * lines whose tool-call arguments arrive as string fragments grouped by index. The short helper
 * flattens each payload into one string so that a whole run is compared with a single
 * assertEquals.
 */
package com.github.sollerex.cod3.koog.streaming

import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.StreamingPayload
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The stream parsers: the agent's newline-delimited JSON events (text and tool) arriving in pieces,
 * and OpenAI-style SSE chunks with tool calls streamed in fragments.
 */
class StreamingParserTest {

    /**
     * Cutting into pieces of chunkSize characters puts borders inside JSON objects and strings.
     * finish is called so that text still buffered is emitted; the first test's last line has no
     * newline and still arrives.
     */
    private fun parse(stream: String, chunkSize: Int = 7): List<StreamingPayload> {
        val payloads = mutableListOf<StreamingPayload>()
        val parser = StreamingEventParser.create(LLModel(LLMProvider.OpenAI, "stand-in-chat", emptyList(), 128_000), { payloads += it })
        stream.chunked(chunkSize).forEach(parser::append)
        parser.finish()
        return payloads
    }

    /**
     * Tool payloads without a toolCallId, as event-line tools are, show a dash in its place.
     */
    private fun StreamingPayload.short(): String = when (type) {
        "tool" -> "tool ${toolCallId ?: "-"} $name $arguments"
        "reasoning" -> "reasoning $reasoningContent"
        else -> "$type $content"
    }

    @Test
    fun `event lines split across chunks give text and tool payloads`() {
        val stream = """
            {"type":"text","content":"Reading the file.\n\n"}
            {"type":"tool","name":"view_file","arguments":{"path":"src/A.kt","limit":20}}
            plain words after
        """.trimIndent()
        // The limit comes back as 20.0 because the JSON number is parsed as a Double.
        assertEquals(
            listOf("text Reading the file.\n\n", "tool - view_file {path=src/A.kt, limit=20.0}", "text plain words after"),
            parse(stream).map { it.short() },
        )
    }

    @Test
    fun `braces inside strings do not break an event line`() {
        // The braces inside string values must not end the object early. The appended newline ends
        // the second line.
        val stream = """
            {"type":"text","content":"Close the block with } first."}
            {"type":"tool","name":"multi_edit_file","arguments":{"path":"A.kt","edits":[{"search":"}","replace":"};"}]}}
        """.trimIndent() + "\n"
        // The search value } and the replace value }; come through intact inside the nested edits
        // list.
        assertEquals(
            listOf("text Close the block with } first.", "tool - multi_edit_file {path=A.kt, edits=[{search=}, replace=};}]}"),
            parse(stream).map { it.short() },
        )
    }

    @Test
    fun `sse chunks with streamed tool-call fragments give one call each, with reasoning and text`() {
        // Builds one SSE event: a data line holding a single choice, then a blank line.
        // finish_reason is JSON null unless one is given.
        fun chunk(delta: String, finish: String? = null) =
            "data: {\"choices\":[{\"index\":0,\"delta\":$delta,\"finish_reason\":${finish?.let { "\"$it\"" } ?: "null"}}]}\n\n"
        // Escapes quotes so the fragment fits inside the JSON string field arguments.
        fun args(index: Int, fragment: String) =
            "{\"tool_calls\":[{\"index\":$index,\"function\":{\"arguments\":\"${fragment.replace("\"", "\\\"")}\"}}]}"
        // Fragments split mid-key (sea then rch) and mid-value (B. then kt), and the second call
        // carries its first fragment in the same delta as its id and name. The empty content in
        // the first chunk must emit no text payload.
        val stream = chunk("{\"role\":\"assistant\",\"content\":\"\"}") +
            chunk("{\"reasoning_content\":\"Need an edit.\"}") +
            chunk("{\"content\":\"Editing now.\"}") +
            chunk("{\"tool_calls\":[{\"index\":0,\"id\":\"call_1\",\"type\":\"function\",\"function\":{\"name\":\"multi_edit_file\",\"arguments\":\"\"}}]}") +
            chunk(args(0, "{\"path\":\"A.kt\",\"edits\":[{\"sea")) +
            chunk(args(0, "rch\":\"}\",\"replace\":\"};\"}]}")) +
            chunk("{\"tool_calls\":[{\"index\":1,\"id\":\"call_2\",\"function\":{\"name\":\"view_file\",\"arguments\":\"{\\\"path\\\":\\\"B.\"}}]}") +
            chunk(args(1, "kt\"}")) +
            chunk("{}", finish = "tool_calls") +
            "data: [DONE]\n\n"
        // A chunk size of 29 cuts through data lines at varying offsets.
        assertEquals(
            listOf(
                "reasoning Need an edit.",
                "text Editing now.",
                "tool call_1 multi_edit_file {path=A.kt, edits=[{search=}, replace=};}]}",
                "tool call_2 view_file {path=B.kt}",
            ),
            parse(stream, chunkSize = 29).map { it.short() },
        )
    }
}
