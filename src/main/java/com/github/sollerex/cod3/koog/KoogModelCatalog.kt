package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.providers.ProviderConfigResolver
import com.github.sollerex.cod3.providers.ProviderType
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.ui.Icons
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The chat models the user can pick. Each configured provider's model list is fetched over HTTP;
 * the models shown are the ones ticked on the Models page, or every fetched model of a provider
 * with nothing ticked.
 */
object KoogModelCatalog {

    enum class Provider(val displayName: String, internal val providerType: ProviderType) {
        OPENAI("OpenAI", ProviderType.OPENAI),
        OPENROUTER("OpenRouter", ProviderType.OPENROUTER),
        ANTHROPIC("Anthropic", ProviderType.ANTHROPIC),
        GOOGLE("Google Gemini", ProviderType.GOOGLE),
        CLOUD_RU("Cloud.ru", ProviderType.CLOUD_RU),
        GIGACHAT("GigaChat", ProviderType.GIGACHAT);

        val icon: Icon
            get() = when (this) {
                OPENAI -> Icons.openAI
                OPENROUTER -> Icons.openRouter
                ANTHROPIC -> Icons.anthropic
                GOOGLE -> Icons.google
                CLOUD_RU -> Icons.cloudRu
                GIGACHAT -> Icons.gigaChat
            }
    }

    /**
     * One model of one provider. [model] is what the Koog executors are called with.
     */
    data class Entry(
        val id: String,
        val label: String,
        val provider: Provider,
        val model: LLModel = llmModel(provider, id),
    ) {
        override fun toString(): String = label
    }

    private val logger = Logger.getInstance(KoogModelCatalog::class.java)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val listeners = CopyOnWriteArrayList<(List<Entry>) -> Unit>()

    /** Every model fetched so far, by provider; a failed fetch keeps the provider's earlier list. */
    @Volatile
    private var rawByProvider: Map<Provider, List<Entry>> = emptyMap()

    @Volatile
    private var available: List<Entry> = emptyList()

    @Volatile
    private var initialized = false

    @Volatile
    private var lastFetchKey: String? = null

    @Volatile
    private var lastFetchAt = 0L

    /**
     * The models offered for selection. The first call builds the list from the stored ticks and
     * starts a background refresh.
     */
    fun getAvailableModels(): List<Entry> {
        if (!initialized) {
            // Without an application (no settings yet) nothing is built, and the next call tries
            // again.
            val settings = liveSettingsOrNull() ?: return available
            initialized = true
            available = computeAvailable(settings)
            refreshModelsAsync(settings)
        }
        return available
    }

    @get:JvmName("availableModelsList")
    val availableModels: List<Entry>
        get() = getAvailableModels()

    /**
     * Every fetched model of every provider, ticked or not.
     */
    fun getRawModels(): List<Entry> = Provider.entries.flatMap { rawByProvider[it].orEmpty() }

    fun addListener(listener: (List<Entry>) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (List<Entry>) -> Unit) {
        listeners -= listener
    }

    /**
     * The catalog entry for [id]; a blank id gives the first available model. An id the catalog
     * does not know gets an entry of the provider it most likely belongs to, so a stored model
     * keeps working before the lists are fetched.
     */
    fun resolveEntry(id: String?): Entry {
        val key = id?.trim().orEmpty()
        val models = getAvailableModels()
        if (key.isEmpty()) {
            return models.firstOrNull() ?: Entry(DEFAULT_MODEL_ID, DEFAULT_MODEL_ID, Provider.OPENAI)
        }
        return models.firstOrNull { it.id == key }
            ?: getRawModels().firstOrNull { it.id == key }
            ?: Entry(key, key, guessProvider(key, liveSettingsOrNull()))
    }

    /**
     * Refreshes the lists on a pooled thread and then calls [onDone] there with the models
     * available under [settings]. Without [force] or [interactive], lists fetched in the last few
     * minutes with the same keys and URLs are reused.
     */
    fun refreshModelsAsync(
        settings: PluginSettingsState = PluginSettingsState.getInstance(),
        force: Boolean = false,
        interactive: Boolean = false,
        onDone: ((List<Entry>) -> Unit)? = null,
    ) {
        ApplicationManager.getApplication().executeOnPooledThread(Runnable {
            val entries = try {
                val fetchKey = fetchKey(settings)
                val fresh = fetchKey == lastFetchKey &&
                    System.currentTimeMillis() - lastFetchAt < CACHE_TTL_MS
                if (force || interactive || !fresh) {
                    refreshModelsNow(settings, remapToggles = true)
                    lastFetchKey = fetchKey
                    lastFetchAt = System.currentTimeMillis()
                }
                computeAvailable(settings).also { if (settings === liveSettingsOrNull()) publish(it) }
            } catch (ex: Exception) {
                logger.warn("Model list refresh failed", ex)
                available
            }
            onDone?.invoke(entries)
        })
    }

    /**
     * Fetches the model list of every provider that has a key in [settings], blocking the caller,
     * and returns every model fetched. A provider whose fetch fails is left out. With
     * [remapToggles], a ticked id the provider now spells differently (another case, or without
     * its vendor prefix) is replaced by the fetched id.
     */
    fun refreshModelsNow(settings: PluginSettingsState, remapToggles: Boolean): List<Entry> {
        val fetched = LinkedHashMap<Provider, List<Entry>>()
        Provider.entries.filter { isConfigured(it, settings) }.forEach { provider ->
            try {
                fetched[provider] = fetchModels(provider, settings)
            } catch (ex: Exception) {
                logger.warn("Failed to fetch ${provider.displayName} models: ${ex.message}")
            }
        }
        rawByProvider = rawByProvider + fetched
        if (remapToggles) {
            fetched.forEach { (provider, entries) -> remapSelection(provider, settings, entries) }
        }
        if (settings === liveSettingsOrNull()) {
            publish(computeAvailable(settings))
        }
        return fetched.values.flatten()
    }

    private fun publish(entries: List<Entry>) {
        initialized = true
        if (entries == available) return
        available = entries
        listeners.forEach { listener ->
            runCatching { listener(entries) }.onFailure { logger.warn("Model catalog listener failed", it) }
        }
    }

    /**
     * Providers in enum order; for each configured one, its ticked models (fetched details when
     * known) or, with nothing ticked, every fetched model.
     */
    private fun computeAvailable(settings: PluginSettingsState): List<Entry> =
        Provider.entries.filter { isConfigured(it, settings) }.flatMap { provider ->
            val fetched = rawByProvider[provider].orEmpty()
            val selected = selectedIds(provider, settings)
            if (selected.isEmpty()) {
                fetched
            } else {
                val byId = fetched.associateBy { it.id }
                selected.map { id -> byId[id] ?: Entry(id, id, provider) }.sortedBy { it.label.lowercase() }
            }
        }

    private fun isConfigured(provider: Provider, settings: PluginSettingsState): Boolean =
        ProviderConfigResolver.resolveAgentApiKey(provider.providerType, settings).isNotBlank()

    private fun fetchKey(settings: PluginSettingsState): String = Provider.entries.joinToString("|") { provider ->
        if (!isConfigured(provider, settings)) "" else
            ProviderConfigResolver.resolveAgentApiKey(provider.providerType, settings) + "@" +
                ProviderConfigResolver.resolveAgentBaseUrl(provider.providerType, settings)
    }

    private fun selectedIds(provider: Provider, settings: PluginSettingsState): Set<String> = when (provider) {
        Provider.OPENAI -> settings.openAISelectedModels
        Provider.OPENROUTER -> settings.openRouterSelectedModels
        Provider.ANTHROPIC -> settings.claudeSelectedModels
        Provider.GOOGLE -> settings.googleSelectedModels
        Provider.CLOUD_RU -> settings.cloudRuSelectedModels
        Provider.GIGACHAT -> settings.gigaChatSelectedModels
    }.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())

    private fun storeSelectedIds(provider: Provider, settings: PluginSettingsState, ids: MutableSet<String>) {
        when (provider) {
            Provider.OPENAI -> settings.openAISelectedModels = ids
            Provider.OPENROUTER -> settings.openRouterSelectedModels = ids
            Provider.ANTHROPIC -> settings.claudeSelectedModels = ids
            Provider.GOOGLE -> settings.googleSelectedModels = ids
            Provider.CLOUD_RU -> settings.cloudRuSelectedModels = ids
            Provider.GIGACHAT -> settings.gigaChatSelectedModels = ids
        }
    }

    private fun remapSelection(provider: Provider, settings: PluginSettingsState, fetched: List<Entry>) {
        if (fetched.isEmpty()) return
        val fetchedIds = fetched.map { it.id }.toSet()
        val selected = selectedIds(provider, settings)
        var changed = false
        val remapped = selected.mapTo(LinkedHashSet()) { id ->
            if (id in fetchedIds) return@mapTo id
            val matches = fetchedIds.filter { candidate ->
                candidate.equals(id, ignoreCase = true) ||
                    candidate.substringAfterLast('/').equals(id.substringAfterLast('/'), ignoreCase = true)
            }
            if (matches.size == 1) {
                changed = true
                matches.single()
            } else {
                id
            }
        }
        if (changed) storeSelectedIds(provider, settings, remapped)
    }

    /**
     * A model the catalog has not fetched: a provider whose ticks hold the id, else the provider
     * its name points to.
     */
    private fun guessProvider(id: String, settings: PluginSettingsState?): Provider {
        if (settings != null) {
            Provider.entries.firstOrNull { id in selectedIds(it, settings) }?.let { return it }
        }
        val lower = id.lowercase()
        return when {
            lower.startsWith("claude") -> Provider.ANTHROPIC
            lower.startsWith("gemini") || lower.startsWith("models/") -> Provider.GOOGLE
            lower.startsWith("gigachat") -> Provider.GIGACHAT
            '/' in lower && settings != null && isConfigured(Provider.CLOUD_RU, settings) &&
                !isConfigured(Provider.OPENROUTER, settings) -> Provider.CLOUD_RU
            '/' in lower -> Provider.OPENROUTER
            else -> Provider.OPENAI
        }
    }

    // ── Fetching ──────────────────────────────────────────────────────────────

    private fun fetchModels(provider: Provider, settings: PluginSettingsState): List<Entry> {
        val root = KoogExecutorFactory.apiRoot(settings, provider)
        val apiKey = ProviderConfigResolver.resolveAgentApiKey(provider.providerType, settings)
        return when (provider) {
            Provider.OPENAI, Provider.OPENROUTER, Provider.CLOUD_RU ->
                openAiCompatibleModels(provider, root.url("models"), apiKey)

            Provider.GIGACHAT ->
                openAiCompatibleModels(provider, root.url("models"), KoogExecutorFactory.gigaChatAccessToken(settings))

            Provider.ANTHROPIC -> {
                val json = getJson(
                    root.url("models") + "?limit=1000",
                    mapOf(
                        "x-api-key" to apiKey,
                        "anthropic-version" to settings.claudeApiVersion.ifBlank { "2023-06-01" },
                    ),
                )
                json.array("data").mapNotNull { item ->
                    val id = item.string("id") ?: return@mapNotNull null
                    Entry(id, item.string("display_name") ?: id, provider)
                }
            }

            Provider.GOOGLE -> {
                val key = URLEncoder.encode(apiKey, StandardCharsets.UTF_8)
                val json = getJson(root.url("models") + "?pageSize=1000&key=$key", emptyMap())
                json.array("models").mapNotNull { item ->
                    val methods = item.get("supportedGenerationMethods")
                        ?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asStringOrNull() }
                    // Only models that can generate text are chat models.
                    if (methods != null && "generateContent" !in methods) return@mapNotNull null
                    val id = item.string("name")?.removePrefix("models/") ?: return@mapNotNull null
                    Entry(id, item.string("displayName") ?: id, provider, llmModel(provider, id, item.long("inputTokenLimit")))
                }
            }
        }
    }

    /**
     * `GET {root}/models` with a bearer key, answered as `{"data": [{"id": ...}, ...]}`. Models
     * that cannot chat (embeddings, speech, images, moderation) are left out.
     */
    private fun openAiCompatibleModels(provider: Provider, url: String, bearer: String): List<Entry> {
        val json = getJson(url, mapOf("Authorization" to "Bearer $bearer"))
        return json.array("data").mapNotNull { item ->
            val id = item.string("id") ?: return@mapNotNull null
            val lower = id.lowercase()
            if (NON_CHAT_MARKERS.any { it in lower }) return@mapNotNull null
            val contextLength = CONTEXT_LENGTH_FIELDS.firstNotNullOfOrNull { item.long(it) }
            Entry(id, item.string("name") ?: id, provider, llmModel(provider, id, contextLength))
        }
    }

    private fun getJson(url: String, headers: Map<String, String>): JsonObject {
        val request = Request.Builder().url(url).get().apply {
            header("Accept", "application/json")
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "HTTP ${response.code} from $url: ${body.take(300)}" }
            return JsonParser.parseString(body).asJsonObject
        }
    }

    private fun JsonObject.array(name: String): List<JsonObject> =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

    private fun JsonObject.string(name: String): String? = get(name)?.asStringOrNull()?.takeIf { it.isNotBlank() }

    private fun JsonObject.long(name: String): Long? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong?.takeIf { it > 0 }

    private fun JsonElement.asStringOrNull(): String? =
        takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun liveSettingsOrNull(): PluginSettingsState? = runCatching { PluginSettingsState.getInstance() }.getOrNull()

    private fun llmModel(provider: Provider, id: String, contextLength: Long? = null): LLModel {
        val llmProvider: LLMProvider = when (provider) {
            Provider.OPENAI, Provider.CLOUD_RU, Provider.GIGACHAT, Provider.OPENROUTER -> LLMProvider.OpenAI
            Provider.ANTHROPIC -> LLMProvider.Anthropic
            Provider.GOOGLE -> LLMProvider.Google
        }
        return LLModel(
            provider = llmProvider,
            id = id,
            capabilities = CHAT_CAPABILITIES,
            contextLength = contextLength ?: DEFAULT_CONTEXT_LENGTH,
        )
    }

    private const val DEFAULT_MODEL_ID = "gpt-4o-mini"
    private const val DEFAULT_CONTEXT_LENGTH = 128_000L
    private val CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10)
    private val NON_CHAT_MARKERS = listOf("embed", "whisper", "tts", "dall-e", "moderation")
    private val CONTEXT_LENGTH_FIELDS = listOf("context_length", "context_window", "max_context_length", "max_model_len")

    /**
     * OpenAI-compatible models are called through the chat-completions endpoint, so they declare
     * it; the other providers' clients ignore that capability.
     */
    private val CHAT_CAPABILITIES = listOf(
        LLMCapability.Completion,
        LLMCapability.Temperature,
        LLMCapability.Tools,
        LLMCapability.ToolChoice,
        LLMCapability.Vision.Image,
        LLMCapability.OpenAIEndpoint.Completions,
    )
}
