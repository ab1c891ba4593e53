/*
 * Sorts each payload from the streaming parser for the model by kind into state shared across the
 * stream: textBuffer, reasoningBuffer, pendingTools and three character counters. Content text
 * goes through appendCleanStreamingText, and only what that call adds to textBuffer is sent on as
 * a ContentDelta. Reasoning text is passed through stripToolphantoms and has two quote entities
 * decoded before it is buffered and, when not empty, sent as a ReasoningDelta. Tool requests are
 * not run here; they are gathered into pendingTools, and a later request for the same call
 * replaces the earlier request's arguments.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
class KoogAgentService : Disposable {

    private val logger = Logger.getInstance(KoogAgentService::class.java)

    // runStreamingIteration: payload handling written for a sealed StreamingPayload
    // (Content / Reasoning / ToolRequest). Built instead: runStreamingIterationPayload.
        val parser = createStreamingParser(model) { payload ->
            when (payload) {
                is StreamingPayload.Content -> {
                    // Every received character is counted here, so across content chunks raw
                    // always equals emitted plus suppressed.
                    totalRawTextChars += payload.text.length
                    // The delta below is textBuffer from this index on, so it matches this chunk
                    // only while appendCleanStreamingText appends to the end and leaves earlier
                    // text unchanged.
                    val acceptedStart = textBuffer.length
                    val accepted = appendCleanStreamingText(
                        rawText = payload.text,
                        sink = textBuffer,
                        isToolRecovery = false,
                    )
                    totalEmittedTextChars += accepted
                    totalSuppressedTextChars += (payload.text.length - accepted)
                    // The listener and textBuffer both get only the accepted part.
                    // For a 10-char chunk with 3 accepted, emitted grows by 3 and suppressed
                    // by 7.
                    listener(KoogStreamEvent.ContentDelta(textBuffer.substring(acceptedStart)))
                }

                is StreamingPayload.Reasoning -> {
                    // Stripping runs before decoding, so it sees quotes still written as &quot; or
                    // &#34;; other entities such as &amp; stay as they are.
                    val cleaned = stripToolphantoms(payload.text)
                        .replace("&quot;", "\"")
                        .replace("&#34;", "\"")
                    reasoningBuffer.append(cleaned)
                    // Empty chunks are still appended (a no-op) but produce no event.
                    if (cleaned.isNotEmpty()) {
                        listener(KoogStreamEvent.ReasoningDelta(cleaned))
                    }
                }

                is StreamingPayload.ToolRequest -> {
                    val name = payload.tool?.trim().orEmpty()
                    // A request with no usable tool name is dropped along with its arguments; the
                    // return leaves only this payload's handling.
                    if (name.isEmpty()) return@createStreamingParser
                    // A blank id counts as no id.
                    val providedId = payload.callId?.trim()?.ifEmpty { null }
                    // With an id, only the id is matched; without one, the first pending tool of
                    // the same name matches whatever its id. Two id-less requests for one tool
                    // therefore leave a single entry holding the second request's arguments.
                    val existing = pendingTools.find {
                        (providedId != null && it.callId == providedId) ||
                            (providedId == null && it.name == name)
                    }
                    val arguments = payload.arguments
                    if (existing != null) {
                        // Arguments are replaced, not merged, so the last payload for a call wins.
                        existing.arguments = arguments
                    } else {
                        pendingTools.add(
                            PendingTool(
                                callId = providedId ?: generateCallId(name),
                                name = name,
                                arguments = arguments,
                            )
                        )
                    }
                }
            }
        }
}
