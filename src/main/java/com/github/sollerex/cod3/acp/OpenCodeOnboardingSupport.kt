/*
 * Builds the runtime setup for agents whose registryId matches OPEN_CODE_REGISTRY_ID or whose id
 * matches NE0_AGENT_ID. It keeps their env text holding the selected provider's API key, and
 * writes a JSON config with provider definitions, model lists and default models. Provider choice,
 * keys, folder id and selected models come from PluginSettingsState, usually after
 * persistProviderSettings has stored them. currentProviderEnv and writeGlobalConfig then read
 * them. The JSON only holds `{env:NAME}` placeholders, so the agent's env map must carry the
 * actual key for the config to work. Uninstall removes the matching agents and deletes install
 * directories under the opencode install root that no retained agent still uses.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.util.SystemInfo
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Comparator

/**
 * Stateless singleton; every call reads and writes the PluginSettingsState passed in, and the only
 * other shared state is the immutable default model tables below.
 */
object OpenCodeOnboardingSupport {
    private const val OPEN_CODE_REGISTRY_ID = "opencode"
    private const val NE0_AGENT_ID = "ne0"
    private const val NE0_AGENT_NAME = "Ne0"
    private const val NE0_ICON_URL = "ne0.svg"
    private const val SCHEMA_URL = "https://opencode.ai/config.json"

    /**
     * Env variable names that both receive the keys in agent env text and appear inside the
     * `{env:...}` placeholders written to the config, so both places must use the same name.
     */
    private const val CLOUD_RU_ENV = "CLOUDRU_API_KEY"
    private const val YANDEX_ENV = "YANDEX_API_KEY"

    private const val CLOUD_RU_DEFAULT_MODEL_ID = "Qwen/Qwen3-Coder-480B-A35B-Instruct"
    private const val CLOUD_RU_SMALL_MODEL_ID = "zai-org/GLM-4.7-Flash"
    private const val YANDEX_DEFAULT_MODEL_NAME = "deepseek-v32"
    private const val YANDEX_SMALL_MODEL_NAME = "yandexgpt-5-lite"

    private val gson = Gson()
    private val prettyGson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /**
     * Used whole when the user selected no CLOUD_RU models, and by id as a fallback for names and
     * context limits of selected ones.
     */
    private val defaultCloudRuModels =
        listOf(
            ConfiguredModel("Qwen/Qwen3-Coder-480B-A35B-Instruct", "Qwen3 Coder 480B A35B", 262_144),
            ConfiguredModel("Qwen/Qwen3-Coder-Next", "Qwen3 Coder Next", 262_144),
            ConfiguredModel("Qwen/Qwen3-235B-A22B-Instruct-2507", "Qwen3 235B A22B Instruct 2507", 262_144),
            ConfiguredModel("Qwen/Qwen3-Next-80B-A3B-Instruct", "Qwen3 Next 80B A3B Instruct", 262_144),
            ConfiguredModel("zai-org/GLM-4.6", "GLM 4.6", 202_752),
            ConfiguredModel("zai-org/GLM-4.7", "GLM 4.7", 202_752),
            ConfiguredModel("zai-org/GLM-4.7-Flash", "GLM 4.7 Flash", 202_752),
            ConfiguredModel("openai/gpt-oss-120b", "GPT OSS 120B", 131_072),
            ConfiguredModel("MiniMaxAI/MiniMax-M2", "MiniMax M2", 196_608),
            ConfiguredModel("ai-sage/GigaChat3-10B-A1.8B", "GigaChat3 10B A1.8B", 262_144),
        )
    private val defaultCloudRuModelsById = defaultCloudRuModels.associateBy { it.id }

    /**
     * Entries without a context limit get no `limit` block in the written config.
     */
    private val defaultYandexModels =
        listOf(
            ConfiguredModel("deepseek-v32", "DeepSeek V3.2", 131_072),
            ConfiguredModel("qwen3-235b-a22b-fp8", "Qwen3 235B A22B FP8"),
            ConfiguredModel("qwen3.5-35b-a3b-fp8", "Qwen3.5 35B A3B FP8", 262_144),
            ConfiguredModel("gpt-oss-120b", "GPT OSS 120B", 131_072),
            ConfiguredModel("gpt-oss-20b", "GPT OSS 20B", 131_072),
            ConfiguredModel("aliceai-llm", "Alice AI LLM", 32_768),
            ConfiguredModel("yandexgpt-5.1", "YandexGPT Pro 5.1", 32_768),
            ConfiguredModel("yandexgpt-5-lite", "YandexGPT Lite 5", 32_768),
            ConfiguredModel("gemma-3-27b-it", "Gemma 3 27B IT"),
            ConfiguredModel("deepseek-r1-distill-qwen-32b", "DeepSeek R1 Distill Qwen 32B", 32_768),
        )
    private val defaultYandexModelsById = defaultYandexModels.associateBy { it.id }

    /**
     * Item for a model picker; yandexSelectableModels builds these from the default Yandex table
     * only.
     */
    internal data class SelectableModel(
        val id: String,
        val label: String,
    )

    /**
     * An agent counts as installed only if its command is non-blank, so an entry with a blank
     * command is ignored here and in the checks below.
     */
    fun isOpenCodeInstalled(settings: PluginSettingsState): Boolean {
        settings.ensureAcpAgentsMigrated()
        return settings.acpAgents.any { config ->
            config.command.trim().isNotEmpty() && config.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true)
        }
    }

    fun isNe0Installed(settings: PluginSettingsState): Boolean {
        settings.ensureAcpAgentsMigrated()
        return settings.acpAgents.any { config ->
            config.command.trim().isNotEmpty() && config.id.equals(NE0_AGENT_ID, ignoreCase = true)
        }
    }

    fun selectedProvider(settings: PluginSettingsState): OpenCodeCustomProvider {
        return OpenCodeCustomProvider.fromId(settings.openCodeOnboardingProvider)
    }

    /**
     * Any exception from fetchRegistry, or a fetched list without the entry, falls through to the
     * bundled copy. Failures while reading the bundled resource are not caught. If neither has the
     * entry an IllegalStateException is thrown.
     */
    fun resolveRegistryAgent(registryService: AcpRegistryService): AcpRegistryAgent {
        // Falls back to the bundled registry when the remote one cannot be fetched.
        return runCatching {
            registryService.fetchRegistry().firstOrNull { it.id.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true) }
        }.getOrNull()
            ?: bundledRegistryAgent()
            ?: error("OpenCode is not available in the ACP registry.")
    }

    /**
     * Non-managed configs are returned untouched. For managed ones, both provider key variables
     * are removed and then only the selected provider's non-empty key is put back. Switching
     * provider therefore drops the other key, and a blank key leaves neither. For a NE0_AGENT_ID
     * match, case is normalized (e.g. "NE0" becomes NE0_AGENT_ID) and registryId is cleared.
     */
    fun enrichInstalledAgent(
        config: PluginSettingsState.AcpAgentConfig,
        settings: PluginSettingsState,
    ): PluginSettingsState.AcpAgentConfig {
        if (!isManagedOpenCodeAgent(config)) {
            return config
        }
        // Other user variables keep their order; the re-added key goes to the end because it was
        // removed first.
        val env = parseEnvText(config.env)
        env.remove(CLOUD_RU_ENV)
        env.remove(YANDEX_ENV)
        env.putAll(currentProviderEnv(settings))
        return if (config.id.equals(NE0_AGENT_ID, ignoreCase = true)) {
            config.copy(id = NE0_AGENT_ID, name = NE0_AGENT_NAME, registryId = "", env = serializeEnvText(env), iconUrl = NE0_ICON_URL)
        } else {
            config.copy(env = serializeEnvText(env))
        }
    }

    /**
     * Turns any config into the Ne0 identity first, so enrichInstalledAgent always treats the
     * result as managed and injects the provider env.
     */
    fun asNe0Agent(
        config: PluginSettingsState.AcpAgentConfig,
        settings: PluginSettingsState,
    ): PluginSettingsState.AcpAgentConfig {
        return enrichInstalledAgent(
            config.copy(
                id = NE0_AGENT_ID,
                name = NE0_AGENT_NAME,
                registryId = "",
                iconUrl = NE0_ICON_URL,
            ),
            settings,
        )
    }

    /**
     * With the simplified onboarding flag on, a Ne0 agent wins over a registry OpenCode agent.
     * With the flag off, Ne0 entries are never returned.
     */
    fun preferredInstalledAgent(settings: PluginSettingsState): PluginSettingsState.AcpAgentConfig? {
        settings.ensureAcpAgentsMigrated()
        return if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            settings.acpAgents.firstOrNull { it.command.trim().isNotEmpty() && it.id.equals(NE0_AGENT_ID, ignoreCase = true) }
                ?: settings.acpAgents.firstOrNull { it.command.trim().isNotEmpty() && it.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true) }
        } else {
            settings.acpAgents.firstOrNull { it.command.trim().isNotEmpty() && it.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true) }
        }
    }

    /**
     * Only the chosen provider's fields are written, trimmed; the other provider's stored key and
     * folder id are left as they were.
     */
    fun persistProviderSettings(
        settings: PluginSettingsState,
        provider: OpenCodeCustomProvider,
        cloudRuApiKey: String,
        yandexApiKey: String,
        yandexFolderId: String,
    ) {
        settings.openCodeOnboardingProvider = provider.id
        when (provider) {
            OpenCodeCustomProvider.CLOUD_RU -> {
                settings.cloudRuApiKey = cloudRuApiKey.trim()
            }
            OpenCodeCustomProvider.YANDEX -> {
                settings.openCodeYandexApiKey = yandexApiKey.trim()
                settings.openCodeYandexFolderId = yandexFolderId.trim()
            }
        }
    }

    /**
     * Writes every provider that configuredProviders reports, not only the selected one, but model
     * and small_model always point at the selected provider. Throws if Yandex is included without
     * a folder id, even when another provider is selected, and before anything is written.
     */
    fun writeGlobalConfig(
        settings: PluginSettingsState,
        provider: OpenCodeCustomProvider,
    ): Path {
        val root = JsonObject()
        root.addProperty("\$schema", SCHEMA_URL)
        val configuredProviders = configuredProviders(settings, provider)
        val providers = JsonObject()
        configuredProviders.forEach { configuredProvider ->
            when (configuredProvider) {
                OpenCodeCustomProvider.CLOUD_RU -> providers.add("cloudru", cloudRuProviderObject(settings))
                OpenCodeCustomProvider.YANDEX -> {
                    val folderId = settings.openCodeYandexFolderId.trim()
                    if (folderId.isEmpty()) {
                        error("Yandex folder ID is required.")
                    }
                    providers.add("yandex", yandexProviderObject(settings, folderId))
                }
            }
        }
        // When the flag is on, enabled_providers lists the enum ids of the configured providers.
        // The two built-in provider ids are listed as disabled.
        if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            val enabled = JsonArray().also { array ->
                configuredProviders.forEach { array.add(it.id) }
            }
            root.add("enabled_providers", enabled)

            val disabled = JsonArray().also { array ->
                array.add("opencode")
                array.add("opencode-go")
            }
            root.add("disabled_providers", disabled)
        }
        // The primary and small model ids come from the same filtered model list that is written
        // under the provider, so the refs name models defined in the file (when that list is
        // non-empty).
        when (provider) {
            OpenCodeCustomProvider.CLOUD_RU -> {
                val configuredModels = configuredCloudRuModels(settings)
                val primaryModelId = preferredCloudRuPrimaryModelId(configuredModels)
                val smallModelId = preferredCloudRuSmallModelId(configuredModels, primaryModelId)
                root.addProperty("model", providerModelRef(OpenCodeCustomProvider.CLOUD_RU.id, primaryModelId))
                root.addProperty("small_model", providerModelRef(OpenCodeCustomProvider.CLOUD_RU.id, smallModelId))
            }
            OpenCodeCustomProvider.YANDEX -> {
                val folderId = settings.openCodeYandexFolderId.trim()
                if (folderId.isEmpty()) {
                    error("Yandex folder ID is required.")
                }
                val configuredModels = configuredYandexModels(settings)
                val primaryModelId = preferredYandexPrimaryModelId(configuredModels)
                val smallModelId = preferredYandexSmallModelId(configuredModels, primaryModelId)
                root.addProperty(
                    "model",
                    providerModelRef(OpenCodeCustomProvider.YANDEX.id, yandexModelId(folderId, primaryModelId)),
                )
                root.addProperty(
                    "small_model",
                    providerModelRef(OpenCodeCustomProvider.YANDEX.id, yandexModelId(folderId, smallModelId)),
                )
            }
        }
        root.add("provider", providers)

        // The parent directory is created first so a fresh machine works. The file is overwritten
        // whole each time with pretty-printed JSON plus a trailing newline. IO exceptions
        // propagate to the caller.
        val configPath = globalConfigPath()
        Files.createDirectories(configPath.parent)
        Files.writeString(configPath, prettyGson.toJson(root) + "\n")
        return configPath
    }

    /**
     * Re-runs enrichInstalledAgent on every agent in place. Data-class equality detects real
     * changes, so legacy settings are synced only when some env text or identity actually changed.
     */
    fun updateInstalledOpenCodeAgents(settings: PluginSettingsState) {
        settings.ensureAcpAgentsMigrated()
        var changed = false
        settings.acpAgents.replaceAll { config ->
            val updated = enrichInstalledAgent(config, settings)
            if (updated != config) {
                changed = true
            }
            updated
        }
        if (changed) {
            settings.syncLegacyAcpSettings()
        }
    }

    /**
     * Removes Ne0 and registry OpenCode entries together, since both share the managed install
     * directory logic.
     */
    fun uninstallNe0Agent(settings: PluginSettingsState): UninstallResult {
        return uninstallManagedAgent(settings) { config ->
            config.id.equals(NE0_AGENT_ID, ignoreCase = true) || config.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true)
        }
    }

    fun uninstallOpenCodeAgent(settings: PluginSettingsState): UninstallResult {
        return uninstallManagedAgent(settings) { config ->
            config.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true)
        }
    }

    /**
     * Applies the same key replacement as enrichInstalledAgent to a runtime env map without
     * touching the caller's map. As a side effect it rewrites the global config, but only when the
     * selected provider's credentials are complete.
     */
    fun syncManagedOpenCodeRuntime(
        settings: PluginSettingsState,
        agentEnv: Map<String, String>,
    ): Map<String, String> {
        val env = LinkedHashMap(agentEnv)
        env.remove(CLOUD_RU_ENV)
        env.remove(YANDEX_ENV)
        env.putAll(currentProviderEnv(settings))
        writeGlobalConfigIfPossible(settings)
        return env
    }

    /**
     * Deliberately broad: either identity marker makes the config managed, whatever its name or
     * command.
     */
    fun isManagedOpenCodeAgent(config: PluginSettingsState.AcpAgentConfig): Boolean {
        return config.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true) || config.id.equals(NE0_AGENT_ID, ignoreCase = true)
    }

    /**
     * deletedInstallDirs lists only directories that existed and were deleted; it stays empty when
     * removed is false.
     */
    data class UninstallResult(
        val removed: Boolean,
        val deletedInstallDirs: List<Path> = emptyList(),
    )

    /**
     * Works on a snapshot of the agent list. If nothing matches, neither settings nor disk are
     * changed.
     */
    private fun uninstallManagedAgent(
        settings: PluginSettingsState,
        shouldRemove: (PluginSettingsState.AcpAgentConfig) -> Boolean,
    ): UninstallResult {
        settings.ensureAcpAgentsMigrated()
        val existingAgents = settings.acpAgents.toList()
        val removedAgents = existingAgents.filter(shouldRemove)
        if (removedAgents.isEmpty()) {
            return UninstallResult(removed = false)
        }

        /**
         * A directory still used by any retained agent is never deleted. For example, if a removed
         * Ne0 entry and a kept entry share a working directory, that directory survives.
         */
        val retainedAgents = existingAgents.filterNot(shouldRemove)
        val retainedInstallDirs =
            retainedAgents.mapNotNull { config -> managedInstallDirectory(config) }.toSet()
        val installDirsToDelete =
            removedAgents
                .mapNotNull(::managedInstallDirectory)
                .distinct()
                .filterNot(retainedInstallDirs::contains)

        val deletedDirs = mutableListOf<Path>()
        /**
         * Missing directories are skipped silently and are not reported as deleted.
         */
        installDirsToDelete.forEach { installDir ->
            if (!Files.exists(installDir)) {
                return@forEach
            }
            deleteRecursively(installDir)
            deletedDirs.add(installDir)
        }

        /**
         * Settings receive a new list of copies, and legacy settings are synced afterwards so both
         * views agree.
         */
        settings.acpAgents = retainedAgents.map { it.copy() }.toMutableList()
        settings.syncLegacyAcpSettings()
        return UninstallResult(removed = true, deletedInstallDirs = deletedDirs)
    }

    /**
     * Returns a directory only if it lies under installRoot/opencode after making paths absolute
     * and normalized. The match is by path component, so ".../opencode-extra" does not match and
     * ".../opencode/../x" normalizes outside the root. Blank working directories yield null.
     */
    private fun managedInstallDirectory(config: PluginSettingsState.AcpAgentConfig): Path? {
        val rawWorkingDirectory = config.workingDirectory.trim().takeIf { it.isNotEmpty() } ?: return null
        val installRoot = AcpRegistrySupport.installRoot().resolve(OPEN_CODE_REGISTRY_ID).toAbsolutePath().normalize()
        val workingDirectory = Paths.get(rawWorkingDirectory).toAbsolutePath().normalize()
        return when {
            workingDirectory.startsWith(installRoot) -> workingDirectory
            else -> null
        }
    }

    /**
     * Reverse ordering places every child path after, and so before in deletion order, its parent.
     * Directories are therefore empty when they are deleted. The stream is closed by use.
     */
    private fun deleteRecursively(path: Path) {
        Files.walk(path).use { pathsToDelete ->
            pathsToDelete
                .sorted(Comparator.reverseOrder())
                .forEach(Files::deleteIfExists)
        }
    }

    /**
     * Returns null when the resource is absent from the plugin jar; malformed JSON still throws
     * from Gson.
     */
    private fun bundledRegistryAgent(): AcpRegistryAgent? {
        val input = OpenCodeOnboardingSupport::class.java.getResourceAsStream("/icons/acp/registry/registry.json") ?: return null
        val json = input.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        return gson.fromJson(json, AcpRegistryManifest::class.java)
            .agents
            .firstOrNull { it.id.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true) }
    }

    /**
     * Holds at most one entry: the selected provider's trimmed key. It is empty when that key is
     * blank, which leaves the variable unset for the agent.
     */
    private fun currentProviderEnv(settings: PluginSettingsState): Map<String, String> {
        return when (selectedProvider(settings)) {
            OpenCodeCustomProvider.CLOUD_RU -> {
                buildMap {
                    settings.cloudRuApiKey.trim().takeIf { it.isNotEmpty() }?.let { put(CLOUD_RU_ENV, it) }
                }
            }
            OpenCodeCustomProvider.YANDEX -> {
                buildMap {
                    settings.openCodeYandexApiKey.trim().takeIf { it.isNotEmpty() }?.let { put(YANDEX_ENV, it) }
                }
            }
        }
    }

    /**
     * CLOUD_RU needs only a key. YANDEX needs both key and folder id, which keeps
     * writeGlobalConfig from throwing on a missing folder id for the selected provider.
     */
    private fun writeGlobalConfigIfPossible(settings: PluginSettingsState): Path? {
        val provider = selectedProvider(settings)
        val canWriteConfig =
            when (provider) {
                OpenCodeCustomProvider.CLOUD_RU -> settings.cloudRuApiKey.trim().isNotEmpty()
                OpenCodeCustomProvider.YANDEX -> {
                    settings.openCodeYandexApiKey.trim().isNotEmpty() && settings.openCodeYandexFolderId.trim().isNotEmpty()
                }
            }
        if (!canWriteConfig) {
            return null
        }
        return writeGlobalConfig(settings, provider)
    }

    /**
     * The linked set keeps CLOUD_RU before YANDEX and prevents duplicates. The selected provider
     * is always included even with blank credentials, and an unselected one only when its
     * credentials are complete.
     */
    private fun configuredProviders(
        settings: PluginSettingsState,
        selectedProvider: OpenCodeCustomProvider,
    ): List<OpenCodeCustomProvider> {
        val providers = linkedSetOf<OpenCodeCustomProvider>()
        if (settings.cloudRuApiKey.trim().isNotEmpty() || selectedProvider == OpenCodeCustomProvider.CLOUD_RU) {
            providers += OpenCodeCustomProvider.CLOUD_RU
        }
        if (
            (
                settings.openCodeYandexApiKey.trim().isNotEmpty() &&
                    settings.openCodeYandexFolderId.trim().isNotEmpty()
                ) ||
            selectedProvider == OpenCodeCustomProvider.YANDEX
        ) {
            providers += OpenCodeCustomProvider.YANDEX
        }
        return providers.toList()
    }

    /**
     * The API key is written as a placeholder naming CLOUD_RU_ENV, never as the key itself.
     * Timeouts are given in milliseconds.
     */
    private fun cloudRuProviderObject(settings: PluginSettingsState): JsonObject {
        val provider = JsonObject()
        provider.addProperty("npm", "@ai-sdk/openai-compatible")
        provider.addProperty("name", "Cloud.ru Foundation Models")
        val options = JsonObject()
        options.addProperty("baseURL", "https://foundation-models.api.cloud.ru/v1")
        options.addProperty("apiKey", "{env:$CLOUD_RU_ENV}")
        options.addProperty("timeout", 600_000)
        options.addProperty("chunkTimeout", 60_000)
        provider.add("options", options)
        val models = JsonObject()
        configuredCloudRuModels(settings).forEach { model ->
            models.add(model.id, modelObject(model.name, model.contextLimit))
        }
        provider.add("models", models)
        return provider
    }

    /**
     * User selections are trimmed, blanks dropped and duplicates removed in first-seen order. A
     * name comes from the catalog label if non-blank, else the default table, else the id itself.
     * The context limit comes from a catalog length in 1..Int.MAX_VALUE, else the default table,
     * else null. Example: an unknown "foo/bar" becomes name "foo/bar" with no limit.
     */
    private fun configuredCloudRuModels(settings: PluginSettingsState): List<ConfiguredModel> {
        val selectedIds =
            settings.cloudRuSelectedModels
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        if (selectedIds.isEmpty()) {
            return defaultCloudRuModels
        }
        val cachedEntriesById =
            KoogModelCatalog.getRawModels()
                .filter { it.provider == KoogModelCatalog.Provider.CLOUD_RU }
                .associateBy { it.id }
        return selectedIds.map { id ->
            val cached = cachedEntriesById[id]
            val fallback = defaultCloudRuModelsById[id]
            ConfiguredModel(
                id = id,
                name = cached?.label?.takeIf { it.isNotBlank() } ?: fallback?.name ?: id,
                contextLimit = cached?.model?.contextLength?.takeIf { it > 0 && it <= Int.MAX_VALUE }?.toInt()
                    ?: fallback?.contextLimit,
            )
        }
    }

    /**
     * Keeps the default model when it was selected. Otherwise the first selected model is used, so
     * selection order matters.
     */
    private fun preferredCloudRuPrimaryModelId(models: List<ConfiguredModel>): String {
        val preferred = listOf(CLOUD_RU_DEFAULT_MODEL_ID)
        return preferred.firstOrNull { candidate -> models.any { it.id == candidate } }
            ?: models.firstOrNull()?.id
            ?: CLOUD_RU_DEFAULT_MODEL_ID
    }

    /**
     * Order of preference: CLOUD_RU_SMALL_MODEL_ID if selected, then the first id containing a
     * size keyword, then the primary. Example: [GLM-4.6, MiniMax-M2] picks MiniMax-M2 because its
     * lowercased id contains "mini". [Qwen3-Coder-480B, gpt-oss-120b] falls back to the primary.
     */
    private fun preferredCloudRuSmallModelId(
        models: List<ConfiguredModel>,
        primaryModelId: String,
    ): String {
        val keywordModel = models.firstOrNull { model ->
            val normalized = model.id.lowercase()
            listOf("flash", "lite", "mini", "small").any { normalized.contains(it) }
        }
        val candidates =
            listOf(
                CLOUD_RU_SMALL_MODEL_ID,
                keywordModel?.id,
                primaryModelId,
            ).filterNotNull()
        return candidates.firstOrNull { candidate -> models.any { it.id == candidate } } ?: primaryModelId
    }

    /**
     * Always the full default list, independent of what the user has selected.
     */
    internal fun yandexSelectableModels(): List<SelectableModel> {
        return defaultYandexModels.map { model ->
            SelectableModel(
                id = model.id,
                label = model.name,
            )
        }
    }

    /**
     * Model keys are full folder-scoped URIs rather than bare ids, so the same model under another
     * folder id produces different keys.
     */
    private fun yandexProviderObject(
        settings: PluginSettingsState,
        folderId: String,
    ): JsonObject {
        val provider = JsonObject()
        provider.addProperty("npm", "@ai-sdk/openai-compatible")
        provider.addProperty("name", "Yandex Cloud AI Studio")
        val options = JsonObject()
        options.addProperty("baseURL", "https://llm.api.cloud.yandex.net/v1")
        options.addProperty("apiKey", "{env:$YANDEX_ENV}")
        options.addProperty("timeout", 600_000)
        options.addProperty("chunkTimeout", 60_000)
        provider.add("options", options)
        val models = JsonObject()
        configuredYandexModels(settings).forEach { model ->
            models.add(yandexModelId(folderId, model.id), modelObject(model.name, model.contextLimit))
        }
        provider.add("models", models)
        return provider
    }

    /**
     * Unknown selected ids are kept with their id as name and no context limit, so their entries
     * get no limit block.
     */
    private fun configuredYandexModels(settings: PluginSettingsState): List<ConfiguredModel> {
        val selectedIds =
            settings.openCodeYandexSelectedModels
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        if (selectedIds.isEmpty()) {
            return defaultYandexModels
        }
        return selectedIds.map { id -> defaultYandexModelsById[id] ?: ConfiguredModel(id, id) }
    }

    private fun preferredYandexPrimaryModelId(models: List<ConfiguredModel>): String {
        val preferred = listOf(YANDEX_DEFAULT_MODEL_NAME)
        return preferred.firstOrNull { candidate -> models.any { it.id == candidate } }
            ?: models.firstOrNull()?.id
            ?: YANDEX_DEFAULT_MODEL_NAME
    }

    /**
     * Same order as the CLOUD_RU variant without the "flash" keyword. Example: [deepseek-v32,
     * yandexgpt-5-lite] picks yandexgpt-5-lite directly. [deepseek-v32, gpt-oss-20b] falls back to
     * deepseek-v32.
     */
    private fun preferredYandexSmallModelId(
        models: List<ConfiguredModel>,
        primaryModelId: String,
    ): String {
        val keywordModel = models.firstOrNull { model ->
            val normalized = model.id.lowercase()
            listOf("lite", "mini", "small").any { normalized.contains(it) }
        }
        val candidates =
            listOf(
                YANDEX_SMALL_MODEL_NAME,
                keywordModel?.id,
                primaryModelId,
            ).filterNotNull()
        return candidates.firstOrNull { candidate -> models.any { it.id == candidate } } ?: primaryModelId
    }

    /**
     * outputLimit is derived from contextLimit unless passed explicitly. The limit block is
     * emitted only when both are known, so a null context omits it entirely.
     */
    private fun modelObject(
        name: String,
        contextLimit: Int?,
        outputLimit: Int? = contextLimit?.let(::defaultOutputLimit),
    ): JsonObject {
        val model = JsonObject()
        model.addProperty("name", name)
        if (contextLimit != null && outputLimit != null) {
            val limit = JsonObject()
            limit.addProperty("context", contextLimit)
            limit.addProperty("output", outputLimit)
            model.add("limit", limit)
        }
        return model
    }

    /**
     * Example: 262_144 gives 65_536, while 32_768 stays 32_768.
     */
    private fun defaultOutputLimit(contextLimit: Int): Int {
        return contextLimit.coerceAtMost(65_536)
    }

    private fun providerModelRef(
        providerId: String,
        modelId: String,
    ): String = "$providerId/$modelId"

    private fun yandexModelId(
        folderId: String,
        modelId: String,
    ): String = "gpt://$folderId/$modelId/latest"

    /**
     * Splits each trimmed line at the first '=', so "K=a=b" maps K to "a=b". Lines with no '=' or
     * starting with '=' are dropped, and a repeated key keeps its last value.
     */
    private fun parseEnvText(raw: String): LinkedHashMap<String, String> {
        val env = linkedMapOf<String, String>()
        raw.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .forEach { line ->
                val separator = line.indexOf('=')
                if (separator <= 0) {
                    return@forEach
                }
                env[line.substring(0, separator).trim()] = line.substring(separator + 1).trim()
            }
        return env
    }

    /**
     * Inverse of parseEnvText for the lines it keeps; insertion order is preserved, with no
     * trailing newline.
     */
    private fun serializeEnvText(env: Map<String, String>): String {
        return env.entries.joinToString(separator = "\n") { (key, value) -> "$key=$value" }
    }

    /**
     * user.home must be set even on Windows, because it is checked before APPDATA. On Windows a
     * non-blank APPDATA takes precedence; otherwise the path is
     * home/.config/opencode/opencode.json.
     */
    private fun globalConfigPath(): Path {
        val home = System.getProperty("user.home")?.takeIf { it.isNotBlank() }
            ?: error("User home is not available.")
        val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        return if (SystemInfo.isWindows && appData != null) {
            Paths.get(appData, "opencode", "opencode.json")
        } else {
            Paths.get(home, ".config", "opencode", "opencode.json")
        }
    }

    /**
     * contextLimit null means no limit block is written for the model.
     */
    private data class ConfiguredModel(
        val id: String,
        val name: String,
        val contextLimit: Int? = null,
    )

}
