/*
 * Pulls an authentication-required message or a sign-in URL out of agent error output, whether it
 * comes as text lines, an exception chain or JSON-RPC error data. The line and throwable overloads
 * try each piece in turn and return the first hit. They funnel into the two String? overloads,
 * which first normalize the text. Cause chains are walked with a seen-set, so a cyclic cause ends
 * the loop.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.protocol.JsonRpcException
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AcpAuthErrorParser {
    private val authRequiredRegex =
        Regex("Authentication required[^\"\\r\\n]*", RegexOption.IGNORE_CASE)
    /**
     * The token phrase may be preceded by "401" or "unauthorized" on the same line, so "401
     * Unauthorized: invalid token" matches from the status onward.
     */
    private val authTokenFailureRegex =
        Regex(
            "(?:(?:401|unauthorized)[^\"\\r\\n]*)?(?:invalid access token|token expired|access token expired|expired token|invalid token|oauth token)",
            RegexOption.IGNORE_CASE,
        )
    private val urlRegex =
        Regex("https?://[^\\s\"'<>)\\]}]+", RegexOption.IGNORE_CASE)

    // JSON keys checked first when looking for an authentication URL in error data
    private val authUrlCandidateKeys =
        listOf(
            "authorizationUrl",
            "authorizeUrl",
            "verificationUriComplete",
            "verificationUri",
            "verificationUrl",
            "redirectUrl",
            "authUrl",
            "loginUrl",
            "url",
            "link",
        )

    /**
     * Single lines come first, so one matching line is returned rather than the whole output. The
     * joined text catches a phrase split across lines.
     */
    fun findAuthenticationRequiredMessage(lines: Iterable<String>): String? {
        lines.forEach { line ->
            findAuthenticationRequiredMessage(line)?.let { return it }
        }
        return findAuthenticationRequiredMessage(lines.joinToString(" "))
    }

    fun findAuthenticationRequiredMessage(throwable: Throwable): String? {
        val seen = hashSetOf<Throwable>()
        var current: Throwable? = throwable
        // seen.add is false for an already visited Throwable, which stops a cause cycle.
        while (current != null && seen.add(current)) {
            findAuthenticationRequiredMessage(current.message)?.let { return it }
            current = current.cause
        }
        return null
    }

    fun findAuthenticationRedirectUrl(lines: Iterable<String>): String? {
        lines.forEach { line ->
            findAuthenticationRedirectUrl(line)?.let { return it }
        }
        return findAuthenticationRedirectUrl(lines.joinToString(" "))
    }

    fun findAuthenticationRedirectUrl(throwable: Throwable): String? {
        val seen = hashSetOf<Throwable>()
        var current: Throwable? = throwable
        while (current != null && seen.add(current)) {
            findAuthenticationRedirectUrl(current.message)?.let { return it }
            // JSON-RPC errors may carry the URL only in their data payload, checked after the
            // message.
            if (current is JsonRpcException) {
                extractUrlFromJson(current.data)?.let { return it }
            }
            current = current.cause
        }
        return null
    }

    fun findAuthenticationRedirectUrl(text: String?): String? {
        val normalized = normalizeCandidate(text) ?: return null
        return urlRegex.find(normalized)?.value?.trim()?.trimEnd('.', ',', ';', ':')
    }

    fun findAuthenticationRequiredMessage(text: String?): String? {
        val normalized = normalizeCandidate(text) ?: return null
        if (normalized.contains("authentication required", ignoreCase = true)) return normalized
        if (looksLikeAuthTokenFailure(normalized)) return normalized

        return authRequiredRegex
            .find(normalized)
            ?.value
            ?.let { normalizeCandidate(it) }
            ?: authTokenFailureRegex
                .find(normalized)
                ?.value
                ?.let { normalizeCandidate(it) }
    }

    /**
     * Besides the fixed phrases, a whole word "token" next to invalid, expired, unauthorized,
     * forbidden or 401 counts. "Token is invalid" matches, "tokens invalid" does not.
     */
    private fun looksLikeAuthTokenFailure(message: String): Boolean {
        val lower = message.lowercase(Locale.ROOT)
        if (authTokenFailureRegex.containsMatchIn(message)) return true
        if (!Regex("\\btoken\\b").containsMatchIn(lower)) return false
        return lower.contains("invalid") ||
            lower.contains("expired") ||
            lower.contains("unauthorized") ||
            lower.contains("forbidden") ||
            lower.contains("401")
    }

    private fun extractUrlFromJson(element: JsonElement?): String? =
        when (val current = element) {
            null -> null
            is JsonPrimitive -> {
                // Numbers and booleans give null.
                if (current.isString) {
                    findAuthenticationRedirectUrl(current.content)
                } else {
                    null
                }
            }
            is JsonArray -> {
                current.firstNotNullOfOrNull { extractUrlFromJson(it) }
            }
            is JsonObject -> {
                // Known URL keys win over other values, so "authorizationUrl" beats a "url" nested
                // elsewhere. After them, values are scanned recursively in order.
                authUrlCandidateKeys.firstNotNullOfOrNull { key ->
                    extractUrlFromJson(current[key])
                } ?: current.values.firstNotNullOfOrNull { extractUrlFromJson(it) }
            }
        }

    /**
     * Returns null for null or blank text, or for text left empty after stripping. For example,
     * `message: "Auth required",` becomes Auth required.
     */
    private fun normalizeCandidate(text: String?): String? {
        if (text.isNullOrBlank()) return null
        var value = text.trim()
        if (value.startsWith("message:", ignoreCase = true)) {
            value = value.substringAfter(':').trim()
        }
        value = value.removeSuffix(",").trim()
        // The length check keeps a lone quote, which both starts and ends the string, from being
        // sliced.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length > 1) {
            value = value.substring(1, value.length - 1).trim()
        }
        return value.takeIf { it.isNotBlank() }
    }
}
