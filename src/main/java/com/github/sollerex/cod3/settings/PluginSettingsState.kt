package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.koog.KoogPromptTemplates
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.UUID

/**
 * Application-wide plug-in settings. The component is its own state: the platform stores the
 * public properties below in cod3.xml and hands a loaded copy to [loadState]. Defaults are the
 * values the settings pages fall back to for a blank field.
 */
@Service(Service.Level.APP)
@State(
    name = "Cod3Settings",
    storages = [Storage("cod3.xml")]
)
class PluginSettingsState : PersistentStateComponent<PluginSettingsState> {

    // ── Providers ─────────────────────────────────────────────────────────────

    var openAIApiKey: String = ""
    var openAIApiUrl: String = "https://api.openai.com/v1/chat/completions"
    var openAISelectedModels: MutableSet<String> = mutableSetOf()

    var openRouterApiKey: String = ""
    var openRouterApiUrl: String = "https://openrouter.ai"
    var openRouterReferer: String = ""
    var openRouterAppTitle: String = ""
    var openRouterSelectedModels: MutableSet<String> = mutableSetOf()

    var claudeApiKey: String = ""
    var claudeApiUrl: String = "https://api.anthropic.com"
    var claudeApiVersion: String = "2023-06-01"
    var claudeSelectedModels: MutableSet<String> = mutableSetOf()

    var googleApiKey: String = ""
    var googleApiUrl: String = "https://generativelanguage.googleapis.com"
    var googleSelectedModels: MutableSet<String> = mutableSetOf()

    var cloudRuApiKey: String = ""
    var cloudRuApiUrl: String = "https://foundation-models.api.cloud.ru"
    var cloudRuSelectedModels: MutableSet<String> = mutableSetOf()

    var gigaChatAuthKey: String = ""
    var gigaChatScope: String = "GIGACHAT_API_PERS"
    var gigaChatApiUrl: String = "https://gigachat.devices.sberbank.ru/api"
    var gigaChatOAuthUrl: String = "https://ngw.devices.sberbank.ru:9443/api/v2/oauth"
    var gigaChatSelectedModels: MutableSet<String> = mutableSetOf()

    var deepSeekApiKey: String = ""
    var codestralApiKey: String = ""
    var voyageApiKey: String = ""

    var ollamaApiKey: String = ""
    var ollamaApiUrl: String = ""
    var ollamaPort: Int = 11434

    // ── Code completion ───────────────────────────────────────────────────────

    var codeCompletionEnabled: Boolean = true
    var codeCompletionUseFim: Boolean = false
    var codeCompletionProvider: String = "openai"
    var codeCompletionModelId: String = "gpt-4o-mini"
    var codeCompletionApiKey: String = ""
    var codeCompletionApiUrl: String = ""

    // ── Chat and agents ───────────────────────────────────────────────────────

    var koogModelId: String = ""
    var koogSystemPrompt: String = defaultKoogSystemPrompt()
    /** Comma-separated command names the agent may not run. */
    var blockedCommands: String = ""
    var verboseAgentLogging: Boolean = false
    var benchmarkModeEnabled: Boolean = false
    var enableAutoContextFiles: Boolean = true
    var autoContext: Boolean = true
    var useKoogAgents: Boolean = true
    var richMarkdownEnabled: Boolean = true
    var maxToolIterations: Int = 50
    var minAgentIterationsBeforeComplete: Int = 1
    var historyCompressionThreshold: Int = 50
    var historyKeepRecentMessages: Int = 10
    var retryQuantity: Int = 3
    var indexingSteps: Int = 1
    var preferredAgentMode: String = ""
    var preferredExecutionTarget: String = ""
    /** "__default__" selects the built-in agent; anything else is an [AcpAgentConfig.id]. */
    var preferredChatAgent: String = DEFAULT_CHAT_AGENT
    var acpApprovalPreset: String = ""
    var webSearchUrl: String = ""
    var webSearchApiKey: String = ""

    // ── ACP agents and MCP servers ────────────────────────────────────────────

    var acpAgents: MutableList<AcpAgentConfig> = mutableListOf()
    var mcpServers: MutableList<McpServerConfig> = mutableListOf()

    // ── OpenCode onboarding ───────────────────────────────────────────────────

    var openCodeOnboardingProvider: String = "cloudru"
    var openCodeYandexApiKey: String = ""
    var openCodeYandexFolderId: String = ""
    var openCodeYandexSelectedModels: MutableSet<String> = mutableSetOf()

    // ── Indexing (RAG) ────────────────────────────────────────────────────────

    /** A [com.github.sollerex.cod3.rag.RagProvider] name. */
    var ragProvider: String = "OPENAI"
    var ragBaseUrl: String = ""
    var ragEmbedModel: String = ""
    var ragApiKey: String = ""
    /** One glob per line. */
    var ragIgnoreGlobs: String = ""
    /** Blank means `<project>/.cod3/index`. */
    var ragIndexRoot: String = ""
    var ragAutoIndexNew: Boolean = false
    var ragIncrementalIndex: Boolean = true

    // ── ne0 device sign-in ────────────────────────────────────────────────────

    var ne0ApiBase: String = ""
    var ne0LandingBase: String = ""
    var ne0DeviceCode: String = ""
    var ne0DeviceToken: String = ""
    var ne0DeviceTokenExpiresAt: Long = 0L
    var ne0GatewayId: String = ""
    var ne0DeviceLinked: Boolean = false
    var ne0DeviceTier: String = ""
    var ne0AccountId: String = ""
    var ne0AccountEmail: String = ""
    var ne0AccountLabel: String = ""
    var ne0UsageRemaining: Long = -1L
    var ne0UsageMax: Long = -1L
    var ne0UsagePeriod: String = ""
    var ne0UsageLastSyncedAt: Long = 0L

    /**
     * One ACP agent the chat can talk to. [env] holds one `KEY=value` entry per line.
     */
    data class AcpAgentConfig(
        var id: String = "",
        var name: String = "",
        var command: String = "",
        var workingDirectory: String = "",
        var sessionRoot: String = "",
        var env: String = "",
        var registryId: String = "",
        var iconUrl: String = "",
    )

    /**
     * One stdio MCP server. [env] holds one `KEY=value` entry per line.
     */
    data class McpServerConfig(
        var name: String = "",
        var command: String = "",
        var env: String = "",
        var workingDirectory: String = "",
    )

    override fun getState(): PluginSettingsState = this

    override fun loadState(state: PluginSettingsState) {
        state.copyStateTo(this)
        ensureAcpAgentsMigrated()
        ensureMcpServersMigrated()
    }

    /**
     * Copies every stored property into [target]. Lists and sets are copied, and their entries
     * too, so later edits to either object never reach the other.
     */
    fun copyStateTo(target: PluginSettingsState) {
        for (field in stateFields) {
            field.set(target, copyValue(field.get(this)))
        }
    }

    /**
     * Normalises the agent list: a list that came back null is replaced, and every agent with a
     * blank id gets a unique one (agents added on the Agents page start without an id, and the
     * chat selects agents by id).
     */
    fun ensureAcpAgentsMigrated() {
        @Suppress("SENSELESS_COMPARISON")
        if (acpAgents == null) acpAgents = mutableListOf()
        val used = acpAgents.mapNotNull { it.id.trim().takeIf(String::isNotEmpty) }.toMutableSet()
        acpAgents.forEach { agent ->
            if (agent.id.isBlank()) {
                agent.id = newAgentId(agent, used)
                used += agent.id
            }
        }
    }

    /**
     * Normalises the MCP server list: a list that came back null is replaced by an empty one.
     */
    fun ensureMcpServersMigrated() {
        @Suppress("SENSELESS_COMPARISON")
        if (mcpServers == null) mcpServers = mutableListOf()
    }

    /**
     * Brings the derived ACP values in line with [acpAgents] after it was replaced or edited:
     * agents get their ids, and a preferred chat agent that is no longer listed falls back to the
     * built-in agent.
     */
    fun syncLegacyAcpSettings() {
        ensureAcpAgentsMigrated()
        val preferred = preferredChatAgent.trim()
        if (preferred.isNotEmpty() && preferred != DEFAULT_CHAT_AGENT && acpAgents.none { it.id == preferred }) {
            preferredChatAgent = DEFAULT_CHAT_AGENT
        }
    }

    /**
     * Stores [agent], replacing the entry with the same id or, failing that, the same registry id;
     * a replaced entry keeps its stored id. A new agent without an id is given one. Returns the
     * entry as stored, whose id callers select.
     */
    fun upsertAcpAgent(agent: AcpAgentConfig): AcpAgentConfig {
        ensureAcpAgentsMigrated()
        val id = agent.id.trim()
        val registryId = agent.registryId.trim()
        val index = acpAgents.indexOfFirst { id.isNotEmpty() && it.id == id }
            .takeIf { it >= 0 }
            ?: acpAgents.indexOfFirst { registryId.isNotEmpty() && it.registryId.equals(registryId, ignoreCase = true) }
        val stored = if (index >= 0) {
            agent.copy(id = acpAgents[index].id).also { acpAgents[index] = it }
        } else {
            val used = acpAgents.map { it.id }.toSet()
            val newId = id.takeIf { it.isNotEmpty() && it !in used } ?: newAgentId(agent, used)
            agent.copy(id = newId).also { acpAgents.add(it) }
        }
        syncLegacyAcpSettings()
        return stored
    }

    private fun newAgentId(agent: AcpAgentConfig, used: Set<String>): String {
        // "My Agent" becomes "custom:my-agent", then "custom:my-agent-2" and so on.
        val slug = agent.name.ifBlank { agent.command.substringBefore(' ') }
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifEmpty { UUID.randomUUID().toString().take(8) }
        val base = "custom:$slug"
        if (base !in used) return base
        var n = 2
        while ("$base-$n" in used) n++
        return "$base-$n"
    }

    companion object {
        private const val DEFAULT_CHAT_AGENT = "__default__"

        /**
         * The non-static fields of this class, that is every stored property.
         */
        private val stateFields = PluginSettingsState::class.java.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .onEach { it.isAccessible = true }

        private fun copyValue(value: Any?): Any? = when (value) {
            is AcpAgentConfig -> value.copy()
            is McpServerConfig -> value.copy()
            is Set<*> -> value.mapTo(LinkedHashSet()) { copyValue(it) }
            is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
            else -> value
        }

        @JvmStatic
        fun getInstance(): PluginSettingsState =
            ApplicationManager.getApplication().getService(PluginSettingsState::class.java)

        /** Same as [getInstance]; renamed on the JVM because its getter would clash with it. */
        @get:JvmName("instanceProperty")
        val instance: PluginSettingsState
            get() = getInstance()

        /**
         * The prompt the Chat & Agents page's Reset button restores: the plain chat prompt.
         */
        @JvmStatic
        fun defaultKoogSystemPrompt(): String = KoogPromptTemplates.chatSystemPrompt().trim()
    }
}
