/*
 * Turns the lines of an OpenAI-style streaming response into StreamingPayload events, which are
 * passed to the base class through emit. A line that does not look like JSON goes to the non-JSON
 * hook or out as raw text. A JSON line has its braces fixed and is sanitized, then is handled by
 * the first top-level key it has, checked in this order: type, choices, error, content, text.
 * Tool-call fragments from choices are merged per index in pendingToolCalls and emitted only on a
 * flush. A flush comes from a full message, from a finish_reason of stop, tool_calls or
 * function_call, or from onFinish. Subclasses can take over non-JSON lines, decoded text,
 * syntax-error recovery and typed payloads through the open hooks.
 */
package com.github.sollerex.cod3.koog.streaming

import com.github.sollerex.cod3.koog.StreamingPayload
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.diagnostic.Logger

internal open class OpenAIEventParser(
    onEvent: (StreamingPayload) -> Unit,
    gson: Gson = Gson(),
    logger: Logger = Logger.getInstance(OpenAIEventParser::class.java),
) : AbstractStreamingEventParser(onEvent, gson, logger) {

    /**
     * Holds one tool call while it streams in. Name and argumentsText grow fragment by fragment.
     * argumentsJson is set when arguments arrive as non-string JSON, and at flush time it wins
     * over argumentsText.
     */
    private data class PendingToolCall(
        val index: Int,
        var id: String? = null,
        var name: String = "",
        var argumentsText: String = "",
        var argumentsJson: JsonElement? = null,
    )

    /**
     * Shared by accumulateToolCalls and flushPendingToolCalls, keyed by the tool call's index, and
     * emptied on every flush.
     */
    private val pendingToolCalls = linkedMapOf<Int, PendingToolCall>()
    /**
     * Gives an index to each tool call that has no readable index, counting up from 0, and is
     * reset to 0 on flush. For example, two unindexed calls in one chunk get 0 and 1, and a later
     * unindexed call gets 2.
     */
    private var nextUnindexedToolCallIndex = 0

    override fun parseContentLine(rawLine: String, trimmed: String, content: String, hadTrailingNewline: Boolean) {
        // The subclass hook gets the first chance at non-JSON content. If it returns false, the
        // raw line is emitted as plain text with its newline flag.
        if (!StreamingParserSupport.looksLikeJsonPayload(content)) {
            if (handleNonJsonContent(content, rawLine, hadTrailingNewline)) {
                return
            }

            emitRawText(rawLine, hadTrailingNewline, "plain-text")
            return
        }

        // Runs for every JSON-looking line, including lines that later fail to parse.
        clearPendingPlainTextPrefix()

        try {
            val fixedContent = StreamingParserSupport.sanitizeJsonLine(
                StreamingParserSupport.fixTrailingBraces(content)
            )
            // Gson returns null for empty input, and the line is then dropped without a log entry.
            val root = gson.fromJson(fixedContent, JsonElement::class.java) ?: return
            // JSON arrays and primitives are logged at debug level and dropped.
            if (!root.isJsonObject) {
                logger.debug("Non-object JSON: $content")
                return
            }

            val obj = root.asJsonObject
            // The order of the branches matters: an object with both type and choices takes only
            // the typed path.
            when {
                // A top-level arguments element, when present, replaces the payload's own
                // argumentsJson.
                obj.has("type") ->
                    buildTypedPayload(obj, root)?.let { emitNormalizedPayload(it, "json", obj.get("arguments")) }

                obj.has("choices") -> parseChoicesPayload(obj)

                obj.has("error") -> emitErrorPayload(obj)

                obj.has("content") -> emitTextPayload(readPrimitiveString(obj.get("content")), "json-content")

                obj.has("text") -> emitTextPayload(readPrimitiveString(obj.get("text")), "json-text")

                else -> logger.debug("Unknown JSON format: $content")
            }
        } catch (ex: JsonSyntaxException) {
            // Only the first 200 characters are logged. The Boolean result of the recovery hook is
            // not used here.
            logger.warn("JSON parse error: ${ex.message} for line: ${content.take(200)}")
            recoverFromJsonSyntax(content)
        } catch (ex: Exception) {
            // Any other exception drops only this line, and the stream goes on.
            logger.warn("Unexpected parse error: ${ex.message} for line: ${content.take(200)}")
        }
    }

    override fun onFinish() {
        // Emits any tool calls that never received a finish_reason or a full message.
        flushPendingToolCalls("finish")
    }

    /**
     * Returning true marks the line as consumed, so no plain-text payload is emitted for it.
     */
    protected open fun handleNonJsonContent(content: String, rawLine: String, hadTrailingNewline: Boolean): Boolean = false

    /**
     * Receives normalized text that is not empty. Returning true stops the default text payload.
     */
    protected open fun handleDecodedTextPayload(text: String): Boolean = false

    protected open fun recoverFromJsonSyntax(content: String): Boolean {
        // By default, group 1 of contentTextRegex is taken from the broken line and emitted as
        // text. The result says whether anything was emitted.
        StreamingParserSupport.contentTextRegex.find(content)?.groupValues?.getOrNull(1)?.let {
            return emitTextPayload(it, "json-recovery-text")
        }
        return false
    }

    protected open fun buildTypedPayload(obj: JsonObject, root: JsonElement): StreamingPayload? {
        // The type is compared in lower case. Only "thinking" is rebuilt by hand. Every other type
        // is deserialized straight from root by Gson.
        return when (readPrimitiveString(obj.get("type"))?.lowercase()) {
            "thinking" -> {
                // The thought comes from the first field present among thought, content,
                // reasoning_content and reasoning.
                val thought = StreamingParserSupport.normalizeStreamText(
                    readPrimitiveString(obj.get("thought"))
                        ?: readPrimitiveString(obj.get("content"))
                        ?: readPrimitiveString(obj.get("reasoning_content"))
                        ?: readPrimitiveString(obj.get("reasoning"))
                )
                StreamingPayload(
                    type = "tool",
                    name = "thinking",
                    arguments = thought?.let { mapOf("thought" to it) } ?: emptyMap(),
                )
            }

            else -> gson.fromJson(root, StreamingPayload::class.java)
        }
    }

    /**
     * Protected so subclasses can flush at their own boundaries. The source becomes the prefix of
     * each emitted source tag, for example "finish-tool".
     */
    protected fun flushPendingToolCalls(source: String) {
        if (pendingToolCalls.isEmpty()) {
            return
        }

        // The snapshot is taken and the state cleared before anything is emitted, so each buffered
        // call is emitted at most once. A later fragment with the same index starts a new
        // accumulator.
        val pending = pendingToolCalls.values.sortedBy { it.index }
        pendingToolCalls.clear()
        nextUnindexedToolCallIndex = 0

        pending.forEach { toolCall ->
            val name = toolCall.name
            // A call whose merged name is blank is dropped together with its arguments.
            if (name.isBlank()) {
                return@forEach
            }

            val (arguments, parsedArgumentsJson) = when {
                toolCall.argumentsJson != null -> StreamingParserSupport.parseArgumentsElement(gson, toolCall.argumentsJson!!)
                toolCall.argumentsText.isNotBlank() -> {
                    val raw = toolCall.argumentsText.trim()
                    // Text that does not start with '{' is cut at its first '{'. For example,
                    // 'call {"a":1} done' has '{' at position 5 and yields '{"a":1}' when a
                    // balanced object is found; otherwise the rest of the string from that '{' is
                    // used.
                    val objectText = when {
                        raw.startsWith("{") -> raw
                        else -> {
                            val start = raw.indexOf('{')
                            if (start >= 0) {
                                StreamingParserSupport.extractBalancedJsonObject(raw, start) ?: raw.substring(start)
                            } else {
                                raw
                            }
                        }
                    }
                    val arguments = StreamingParserSupport.balanceObjectBraces(objectText)
                    val fixed = StreamingParserSupport.sanitizeJsonLine(
                        StreamingParserSupport.fixTrailingBraces(arguments)
                    )
                    // A parse failure gives an empty map. The JsonElement parse is separate and
                    // can be null even when the map is not empty.
                    val parsed = StreamingParserSupport.parseArguments(gson, fixed) ?: emptyMap()
                    val json = runCatching { gson.fromJson(fixed, JsonElement::class.java) }.getOrNull()
                    parsed to json
                }

                else -> emptyMap<String, Any?>() to null
            }

            emit(
                StreamingPayload(
                    type = "tool",
                    toolCallId = toolCall.id,
                    name = name,
                    arguments = arguments,
                    argumentsJson = parsedArgumentsJson,
                ),
                source = "$source-tool",
            )
        }
    }

    private fun parseChoicesPayload(obj: JsonObject) {
        // Gson casts here, so a choices value that is not an array throws, and the generic catch
        // in parseContentLine logs it.
        val choices = obj.getAsJsonArray("choices") ?: return
        if (choices.size() == 0) {
            return
        }

        choices.forEach { element ->
            if (!element.isJsonObject) {
                return@forEach
            }

            val choice = element.asJsonObject
            // A delta is a streamed fragment: its text is emitted at once, but tool calls are only
            // merged into the buffer.
            getAsJsonObjectOrNull(choice, "delta")?.let { delta ->
                emitReasoningAndText(delta, "choices-delta")
                getAsJsonArrayOrNull(delta, "tool_calls")?.let { accumulateToolCalls(it) }
                getAsJsonObjectOrNull(delta, "function_call")?.let { accumulateLegacyFunctionCall(it) }
            }

            // A message is complete, so its tool calls are flushed right after they are merged.
            getAsJsonObjectOrNull(choice, "message")?.let { message ->
                emitReasoningAndText(message, "choices-message")
                getAsJsonArrayOrNull(message, "tool_calls")?.let {
                    accumulateToolCalls(it)
                    flushPendingToolCalls("choices-message")
                }
                getAsJsonObjectOrNull(message, "function_call")?.let {
                    accumulateLegacyFunctionCall(it)
                    flushPendingToolCalls("choices-message")
                }
            }

            // Other finish reasons, such as length, leave calls buffered until a later flush or
            // onFinish.
            when (readPrimitiveString(choice.get("finish_reason"))?.lowercase()) {
                "stop", "tool_calls", "function_call" -> flushPendingToolCalls("choices-finish")
            }
        }
    }

    private fun emitReasoningAndText(part: JsonObject, source: String) {
        // reasoning_content is preferred over reasoning, and blank reasoning is skipped. Content
        // is still tried after this.
        val reasoning = readPrimitiveString(part.get("reasoning_content")) ?: readPrimitiveString(part.get("reasoning"))
        if (!reasoning.isNullOrBlank()) {
            emit(
                StreamingPayload(
                    type = "reasoning",
                    reasoning_content = StreamingParserSupport.normalizeStreamText(reasoning),
                ),
                source = "$source-reasoning",
            )
        }

        emitTextPayload(readPrimitiveString(part.get("content")), "$source-text")
    }

    private fun emitErrorPayload(obj: JsonObject) {
        val errorObj = obj.get("error")
        // The message comes from the object's message field, or from a primitive used as is, or
        // else from a fixed fallback text.
        val errorMsg = when {
            errorObj != null && !errorObj.isJsonNull -> when {
                errorObj.isJsonObject -> readPrimitiveString(errorObj.asJsonObject.get("message")) ?: "Unknown error"
                errorObj.isJsonPrimitive -> errorObj.asString
                else -> "Unknown error format"
            }

            else -> "Unknown error"
        }
        emit(StreamingPayload(type = "error", content = errorMsg), source = "json-error")
    }

    /**
     * Returns true when the text was used, either by the hook or by emitting it, and false when
     * the normalized text is empty.
     */
    private fun emitTextPayload(text: String?, source: String): Boolean {
        val normalized = StreamingParserSupport.normalizeStreamText(text).orEmpty()
        if (normalized.isEmpty()) {
            return false
        }
        if (handleDecodedTextPayload(normalized)) {
            return true
        }

        emit(StreamingPayload(type = "text", content = normalized), source = source)
        return true
    }

    private fun emitNormalizedPayload(
        payload: StreamingPayload,
        source: String,
        argumentsJson: JsonElement? = null,
    ) {
        // Only content, reasoning and reasoning_content are normalized. Every other field is
        // copied unchanged.
        val normalized = payload.copy(
            content = StreamingParserSupport.normalizeStreamText(payload.content),
            argumentsJson = argumentsJson ?: payload.argumentsJson,
            reasoning = StreamingParserSupport.normalizeStreamText(payload.reasoning),
            reasoning_content = StreamingParserSupport.normalizeStreamText(payload.reasoning_content),
        )
        // Text payloads go through emitTextPayload so the empty check and the hook apply. Only
        // their content is kept.
        if (normalized.type.equals("text", ignoreCase = true)) {
            emitTextPayload(normalized.content, source)
        } else {
            emit(normalized, source)
        }
    }

    // Treats a legacy function_call as a single tool call at index 0.
    private fun accumulateLegacyFunctionCall(functionCall: JsonObject) {
        // Name and arguments are copied only when present, so a fragment with only arguments
        // leaves the merged name unchanged.
        val toolCall = JsonObject().apply {
            addProperty("index", 0)
            add(
                "function",
                JsonObject().apply {
                    functionCall.get("name")?.let { add("name", it) }
                    functionCall.get("arguments")?.let { add("arguments", it) }
                },
            )
        }

        accumulateToolCalls(JsonArray().apply { add(toolCall) })
    }

    private fun accumulateToolCalls(toolCalls: JsonArray) {
        toolCalls.forEach { item ->
            if (!item.isJsonObject) {
                return@forEach
            }

            val toolCall = item.asJsonObject
            // An index that is missing or not an integer takes the next counter value, so such
            // fragments never merge with each other.
            val index = readPrimitiveInt(toolCall.get("index")) ?: nextUnindexedToolCallIndex++
            val pending = pendingToolCalls.getOrPut(index) { PendingToolCall(index = index) }

            // A fragment without an id keeps the id seen earlier.
            pending.id = readPrimitiveString(toolCall.get("id")) ?: pending.id

            // An entry without a function object still creates the pending call and records its
            // id.
            val function = getAsJsonObjectOrNull(toolCall, "function") ?: return@forEach
            val namePart = readPrimitiveString(function.get("name")).orEmpty()
            pending.name = StreamingParserSupport.mergeStreamingFragment(pending.name, namePart)

            val argumentsElement = function.get("arguments") ?: return@forEach
            // A JSON null is ignored, a string is merged into the text, and any other JSON value
            // (object, array, number, boolean) replaces argumentsJson.
            when {
                argumentsElement.isJsonNull -> Unit
                argumentsElement.isJsonObject -> pending.argumentsJson = argumentsElement
                argumentsElement.isJsonPrimitive && argumentsElement.asJsonPrimitive.isString -> {
                    pending.argumentsText = StreamingParserSupport.mergeStreamingFragment(
                        pending.argumentsText,
                        argumentsElement.asString,
                    )
                }

                else -> pending.argumentsJson = argumentsElement
            }
        }
    }

    /**
     * Returns null for a missing element, JsonNull, objects and arrays. Numbers and booleans come
     * back as strings.
     */
    private fun readPrimitiveString(element: JsonElement?): String? {
        return when {
            element == null || element.isJsonNull -> null
            element.isJsonPrimitive -> runCatching { element.asString }.getOrNull()
            else -> null
        }
    }

    private fun readPrimitiveInt(element: JsonElement?): Int? {
        return when {
            element == null || element.isJsonNull -> null
            // A primitive that is not numeric, such as "abc", gives null here instead of throwing.
            element.isJsonPrimitive -> runCatching { element.asInt }.getOrNull()
            else -> null
        }
    }

    private fun getAsJsonObjectOrNull(obj: JsonObject, name: String): JsonObject? {
        val element = obj.get(name) ?: return null
        // Returns null for a missing key or a value of another type, where a Gson cast would
        // throw.
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun getAsJsonArrayOrNull(obj: JsonObject, name: String): JsonArray? {
        val element = obj.get(name) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }
}
