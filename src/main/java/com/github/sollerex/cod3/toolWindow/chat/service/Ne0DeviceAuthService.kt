/*
 * Runs a device-code login against a configurable HTTP API and mirrors the resulting session and
 * account data into the PluginSettingsState passed to each call. A device code is generated once,
 * persisted, and embedded in a login URL. fetchDeviceSession posts that code to the token endpoint
 * and, on success, writes the token, expiry, tier, link flag and account snapshot into the
 * settings. fetchAccountLimits reuses the stored bearer token. It fetches a session first when the
 * token is missing or close to expiry, and again once after a 401. Network calls block the calling
 * thread, and failures are logged and returned as null rather than thrown.
 */
package com.github.sollerex.cod3.toolWindow.chat.service

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class Ne0DeviceAuthService {

    data class Ne0UserInfo(
        val id: String = "",
        val email: String = "",
        val firstName: String = "",
        val lastName: String = "",
        val label: String = "",
    )

    /**
     * A value of -1 marks a count as unknown, which matches getLong's default when the field is
     * missing or null.
     */
    data class Ne0UsageSummary(
        val remaining: Long = -1,
        val max: Long = -1,
        val period: String = "",
    )

    data class DeviceSessionInfo(
        val id: String,
        val linked: Boolean,
        val tier: String,
        val token: String,
        val expiresAtMs: Long,
        val user: Ne0UserInfo?,
        val usage: Ne0UsageSummary?,
    )

    data class LimitsInfo(
        val id: String,
        val user: Ne0UserInfo?,
        val usage: Ne0UsageSummary?,
    )

    private val logger = Logger.getInstance(Ne0DeviceAuthService::class.java)
    /**
     * One client with default settings is shared by all requests this service makes.
     */
    private val httpClient = OkHttpClient()

    /**
     * The token counts as valid only if it is non-blank and expires strictly more than one minute
     * after nowMs, so a token with exactly 60000 ms left is already treated as stale.
     */
    fun hasValidToken(settings: PluginSettingsState, nowMs: Long = System.currentTimeMillis()): Boolean {
        return settings.ne0DeviceToken.isNotBlank()
            && settings.ne0DeviceTokenExpiresAt > nowMs + TimeUnit.MINUTES.toMillis(1)
    }

    /**
     * Returns the stored code after normalization. Otherwise it generates a 32-character uppercase
     * hex code from a random UUID and persists it, so a stored code that cleans down to fewer than
     * 8 characters gets replaced.
     */
    fun ensureDeviceCode(settings: PluginSettingsState): String {
        val code = normalizeDeviceCode(settings.ne0DeviceCode)
        if (code.isNotEmpty()) return code

        val generated = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
        settings.ne0DeviceCode = generated
        return generated
    }

    fun buildLoginUrl(settings: PluginSettingsState, deviceCode: String): String {
        val base = settings.ne0LandingBase.ifBlank { "http://localhost:3000" }.trimEnd('/')
        val encoded = URLEncoder.encode(deviceCode, StandardCharsets.UTF_8)
        return "$base/login?code=$encoded"
    }

    /**
     * An override that fails normalization falls back to the stored or generated code. Settings
     * are written only after a non-blank token arrives, so any failure leaves the previous session
     * untouched.
     */
    fun fetchDeviceSession(settings: PluginSettingsState, codeOverride: String? = null): DeviceSessionInfo? {
        return try {
            val apiBase = settings.ne0ApiBase.ifBlank { "http://localhost:3002" }.trimEnd('/')
            val url = "$apiBase/auth/device/token"
            val deviceCode = normalizeDeviceCode(codeOverride).ifBlank { ensureDeviceCode(settings) }
            // deviceCode holds only A-Z and 0-9 at this point, so plain interpolation produces
            // valid JSON without escaping.
            val bodyJson = """
                {
                  "deviceCode": "$deviceCode"
                }
            """.trimIndent()
            val request = Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // The returns inside this inline block exit fetchDeviceSession itself, and use closes
            // the response on every path.
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    logger.warn("ne0 token request failed: ${response.code} $body")
                    return null
                }
                // A body that is not JSON, or not a JSON object, yields null without changing
                // settings.
                val payload = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
                val token = getString(payload, "token")
                if (token.isBlank()) return null
                val expiresAtIso = getString(payload, "expiresAt")
                // A missing or unparseable expiresAt is treated as ten minutes from now.
                val expiresMs = runCatching { Instant.parse(expiresAtIso).toEpochMilli() }
                    .getOrElse { System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10) }
                val tier = getString(payload, "tier")
                val linked = getBoolean(payload, "linked")
                val id = getString(payload, "id")
                val user = getObject(payload, "user")?.let { toUserInfo(it) }
                val usage = getObject(payload, "usage")?.let { toUsageSummary(it) }
                // Storing the code actually used makes a valid override the persistent device
                // code.
                settings.ne0DeviceCode = deviceCode
                settings.ne0DeviceToken = token
                settings.ne0DeviceTokenExpiresAt = expiresMs
                settings.ne0GatewayId = id
                settings.ne0DeviceLinked = linked
                settings.ne0DeviceTier = tier
                applyAccountSnapshot(settings, id, user, usage)
                DeviceSessionInfo(
                    id = id,
                    linked = linked,
                    tier = tier,
                    token = token,
                    expiresAtMs = expiresMs,
                    user = user,
                    usage = usage,
                )
            }
        } catch (ex: Exception) {
            // Transport errors, and Gson exceptions when a field has an unexpected shape, end here
            // as a logged null.
            logger.warn("ne0 token fetch error", ex)
            null
        }
    }

    /**
     * A valid token skips the session fetch. Otherwise a failed fetch ends the call with null
     * before any limits request is made.
     */
    fun fetchAccountLimits(settings: PluginSettingsState): LimitsInfo? {
        if (!hasValidToken(settings) && fetchDeviceSession(settings) == null) return null
        return fetchAccountLimitsInternal(settings, allowRetry = true)
    }

    /**
     * Resets session and account fields to their empty or -1 defaults but keeps the device code,
     * so the same code can be linked again.
     */
    fun clearSession(settings: PluginSettingsState) {
        settings.ne0DeviceToken = ""
        settings.ne0DeviceTokenExpiresAt = 0L
        settings.ne0GatewayId = ""
        settings.ne0DeviceLinked = false
        settings.ne0DeviceTier = ""
        settings.ne0AccountId = ""
        settings.ne0AccountEmail = ""
        settings.ne0AccountLabel = ""
        settings.ne0UsageRemaining = -1
        settings.ne0UsageMax = -1
        settings.ne0UsagePeriod = ""
        settings.ne0UsageLastSyncedAt = 0L
    }

    /**
     * A token is stored even for an unlinked device, but this returns true only when the server
     * reports linked.
     */
    fun fetchDeviceToken(code: String, settings: PluginSettingsState): Boolean {
        val session = fetchDeviceSession(settings, code)
        return session?.linked == true
    }

    /**
     * Uppercases the input and strips everything but A-Z and 0-9. For example, "ab-cd 12ef"
     * becomes "ABCD12EF" (8 characters, kept), while "ab-12" becomes "AB12" and is rejected as too
     * short, giving "".
     */
    private fun normalizeDeviceCode(raw: String?): String {
        val cleaned = raw
            .orEmpty()
            .uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9]"), "")
        return cleaned.takeIf { it.isNotBlank() && it.length >= 8 }.orEmpty()
    }

    /**
     * allowRetry is passed as false on the recursive call, which limits the chain to a single
     * retry.
     */
    private fun fetchAccountLimitsInternal(settings: PluginSettingsState, allowRetry: Boolean): LimitsInfo? {
        return try {
            val apiBase = settings.ne0ApiBase.ifBlank { "http://localhost:3002" }.trimEnd('/')
            val url = "$apiBase/account/limits"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${settings.ne0DeviceToken}")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // On 401, refresh the device session once and try again.
                if (response.code == 401 && allowRetry) {
                    val refreshed = fetchDeviceSession(settings)
                    if (refreshed != null) {
                        return fetchAccountLimitsInternal(settings, allowRetry = false)
                    }
                }
                // A 401 also reaches this point when the refresh failed or the retry was already
                // used, and is logged as a failure.
                if (!response.isSuccessful) {
                    logger.warn("ne0 limits request failed: ${response.code} $body")
                    return null
                }
                val payload = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
                val id = getString(payload, "id")
                val user = getObject(payload, "user")?.let { toUserInfo(it) }
                val usage = getObject(payload, "usage")?.let { toUsageSummary(it) }
                // A limits response refreshes the account snapshot but never touches the token or
                // its expiry.
                applyAccountSnapshot(settings, id, user, usage)
                LimitsInfo(id = id, user = user, usage = usage)
            }
        } catch (ex: Exception) {
            logger.warn("ne0 limits fetch error", ex)
            null
        }
    }

    private fun applyAccountSnapshot(
        settings: PluginSettingsState,
        id: String,
        user: Ne0UserInfo?,
        usage: Ne0UsageSummary?,
    ) {
        // The id is overwritten even when the response omits it, leaving an empty gateway id.
        settings.ne0GatewayId = id
        settings.ne0AccountId = user?.id ?: ""
        settings.ne0AccountEmail = user?.email ?: ""
        settings.ne0AccountLabel = user?.label ?: ""
        if (usage != null) {
            settings.ne0UsageRemaining = usage.remaining
            settings.ne0UsageMax = usage.max
            settings.ne0UsagePeriod = usage.period
            // The sync time is stamped only when usage data arrived; the else branch resets the
            // counts but keeps the previous timestamp.
            settings.ne0UsageLastSyncedAt = System.currentTimeMillis()
        } else {
            settings.ne0UsageRemaining = -1
            settings.ne0UsageMax = -1
            settings.ne0UsagePeriod = ""
        }
    }

    /**
     * A missing field or JSON null gives an empty string. An object or array value makes asString
     * throw, which the caller's catch turns into null.
     */
    private fun getString(obj: JsonObject, name: String): String {
        return obj.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    }

    private fun getBoolean(obj: JsonObject, name: String): Boolean {
        return obj.get(name)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    }

    private fun getLong(obj: JsonObject, name: String): Long {
        return obj.get(name)?.takeIf { !it.isJsonNull }?.asLong ?: -1L
    }

    /**
     * Any non-object value, including JSON null, yields null, so that user or usage is treated as
     * absent.
     */
    private fun getObject(obj: JsonObject, name: String): JsonObject? {
        val value = obj.get(name) ?: return null
        return if (value.isJsonObject) value.asJsonObject else null
    }

    private fun toUserInfo(obj: JsonObject): Ne0UserInfo {
        return Ne0UserInfo(
            id = getString(obj, "id"),
            email = getString(obj, "email"),
            firstName = getString(obj, "firstName"),
            lastName = getString(obj, "lastName"),
            label = getString(obj, "label"),
        )
    }

    private fun toUsageSummary(obj: JsonObject): Ne0UsageSummary {
        return Ne0UsageSummary(
            remaining = getLong(obj, "remaining"),
            max = getLong(obj, "max"),
            period = getString(obj, "period"),
        )
    }
}
