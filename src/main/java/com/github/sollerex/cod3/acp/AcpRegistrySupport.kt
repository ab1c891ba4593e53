/*
 * Turns the plugin's configured ACP agents into chat selector options and maps a stored selection
 * key back to a configured agent, falling back to the "__default__" sentinel. Only agents with a
 * non-blank command count as configured. Each function that reads settings calls
 * ensureAcpAgentsMigrated before touching acpAgents. The remaining helpers support installing and
 * launching agents: they build an OS-arch platform key, give the install directory and launcher
 * name, format commands and environments, and redirect certain registry ids to fixed npm adapter
 * packages.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAgentOption
import com.github.sollerex.cod3.ui.Icons
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.execution.ParametersListUtil
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

object AcpRegistrySupport {
  const val DEFAULT_AGENT_NAME = "Default Agent"

  private const val NE0_AGENT_ID = "ne0"
  private const val OPEN_CODE_REGISTRY_ID = "opencode"
  private const val NE0_ICON_URL = "ne0.svg"
  private const val POPUP_ICON_SIZE = 16

  // Registry agent ids whose adapter is always installed from these npm packages.
  private val ADAPTER_PACKAGE_OVERRIDES = mapOf(
    "codex-acp" to "@zed-industries/codex-acp",
    "claude-acp" to "@zed-industries/claude-agent-acp",
    "claude-agent-acp" to "@zed-industries/claude-agent-acp",
  )

  /**
   * The "__default__" key is the sentinel that the normalizing and lookup functions below return
   * whenever no configured agent matches.
   */
  fun defaultAgentOption(): ChatAgentOption {
    return ChatAgentOption(
      "__default__",
      DEFAULT_AGENT_NAME,
      Icons.sparkle,
    )
  }

  /**
   * The result always starts with the default option, followed by agents with a non-blank command,
   * sorted by lowercased name.
   */
  fun selectorOptions(settings: PluginSettingsState): List<ChatAgentOption> {
    settings.ensureAcpAgentsMigrated()
    val simplifiedChat = FeatureFlags.simplifiedChatOnboardingEnabled()
    val hasExplicitNe0Agent = settings.acpAgents.any { agent ->
      agent.command.trim().isNotEmpty() && agent.id.equals(NE0_AGENT_ID, ignoreCase = true)
    }
    val agents = settings.acpAgents
      .filter { it.command.trim().isNotEmpty() }
      .sortedBy { it.name.lowercase(Locale.getDefault()) }
      .map { config ->
        // Without an explicit ne0 agent, the OpenCode registry agent is shown as Ne0.
        val shouldUseNe0Branding = simplifiedChat && (
          config.id.equals(NE0_AGENT_ID, ignoreCase = true) ||
            (!hasExplicitNe0Agent && config.registryId.equals(OPEN_CODE_REGISTRY_ID, ignoreCase = true))
        )
        val icon = if (shouldUseNe0Branding) {
          AcpRegistryIconCache.iconForUrl(NE0_ICON_URL, POPUP_ICON_SIZE)
        } else {
          AcpRegistryIconCache.iconForUrl(config.iconUrl, POPUP_ICON_SIZE)
        }
        // The same icon fills both icon slots of the option.
        ChatAgentOption(
          config.id,
          if (shouldUseNe0Branding) "Ne0" else config.name.ifBlank { "ACP Agent" },
          icon,
          icon,
        )
      }
    return listOf(defaultAgentOption()) + agents
  }

  /**
   * Returns the trimmed key only if it exactly (case-sensitively) equals the id of an agent with a
   * non-blank command, otherwise "__default__"; e.g. " foo " gives "foo" when such an agent
   * exists, and null or blank gives "__default__".
   */
  fun normalizeSelectedAgentKey(settings: PluginSettingsState, raw: String?): String {
    val candidate = raw?.trim().orEmpty()
    if (candidate.isEmpty() || candidate == "__default__") {
      return "__default__"
    }
    settings.ensureAcpAgentsMigrated()
    return settings.acpAgents.firstOrNull { agent ->
      agent.command.trim().isNotEmpty() && agent.id == candidate
    }?.id ?: "__default__"
  }

  /**
   * True when the key names a configured agent that runs the managed OpenCode setup.
   */
  fun isOpenCodeKey(key: String): Boolean {
    val settings = PluginSettingsState.getInstance()
    // A default or unknown key has no agent, so the result is false.
    return selectedAcpAgent(settings, key)?.let(OpenCodeOnboardingSupport::isManagedOpenCodeAgent) ?: false
  }

  fun selectedOption(settings: PluginSettingsState, raw: String?): ChatAgentOption {
    val selected = normalizeSelectedAgentKey(settings, raw)
    return selectorOptions(settings).firstOrNull { it.key == selected } ?: defaultAgentOption()
  }

  /**
   * Returns null for the default selection, otherwise the matching configured agent.
   */
  fun selectedAcpAgent(settings: PluginSettingsState, raw: String?): PluginSettingsState.AcpAgentConfig? {
    val selected = normalizeSelectedAgentKey(settings, raw)
    if (selected == "__default__") {
      return null
    }
    settings.ensureAcpAgentsMigrated()
    return settings.acpAgents.firstOrNull { it.command.trim().isNotEmpty() && it.id == selected }
  }

  /**
   * Example: "Mac OS X" with "aarch64" gives "darwin-aarch64"; an unrecognized OS or architecture
   * gives null.
   */
  fun currentPlatformKey(
    osName: String = System.getProperty("os.name"),
    archName: String = System.getProperty("os.arch"),
  ): String? {
    val normalizedOs = osName.lowercase(Locale.getDefault())
    val normalizedArch = archName.lowercase(Locale.getDefault())
    val arch = when (normalizedArch) {
      "x86_64", "amd64", "x64" -> "x86_64"
      "aarch64", "arm64" -> "aarch64"
      else -> return null
    }
    // The mac/darwin test must come before the "win" test, because "darwin" contains "win" and
    // would otherwise map to windows.
    val os = when {
      normalizedOs.contains("mac") || normalizedOs.contains("darwin") -> "darwin"
      normalizedOs.contains("win") -> "windows"
      normalizedOs.contains("linux") -> "linux"
      else -> return null
    }
    return "$os-$arch"
  }

  /**
   * Resolves to .cod3/acp/agents under the user's home directory.
   */
  fun installRoot(): Path = Paths.get(System.getProperty("user.home"), ".cod3", "acp", "agents")

  fun joinCommandLine(parts: List<String>): String = ParametersListUtil.join(parts)

  fun envText(env: Map<String, String>): String {
    // Keys and values are written as-is, one KEY=value pair per line, with no quoting.
    return env.entries.joinToString("\n") { (key, value) -> "$key=$value" }
  }

  fun npxLauncher(): String {
    return if (SystemInfo.isWindows) "npx.cmd" else "npx"
  }

  /**
   * Example: ".\bin\agent" is unchanged by the prefix removal, but "./bin/agent" becomes
   * "bin/agent", and backslashes become forward slashes before normalizing.
   */
  fun relativeCommandPath(rawCommand: String): Path {
    val normalized = rawCommand
      .removePrefix("./")
      .replace('\\', '/')
    return Paths.get(normalized).normalize()
  }

  fun fallbackAdapterInstallPlan(agent: AcpRegistryAgent): AcpInstallPlan.Npx? {
    // Lookup uses the trimmed, lowercased id, so "Codex-ACP" also matches.
    val preferredPackage = ADAPTER_PACKAGE_OVERRIDES[agent.id.trim().lowercase(Locale.getDefault())] ?: return null
    return AcpInstallPlan.Npx(preferredPackage, emptyList(), emptyMap())
  }

  fun preferredAdapterPackageSpec(
    agentId: String,
    requestedPackageSpec: String,
    fallbackVersion: String = "",
  ): String {
    val preferredPackageName = ADAPTER_PACKAGE_OVERRIDES[agentId.trim().lowercase(Locale.getDefault())]
      ?: return requestedPackageSpec
    val (requestedName, requestedVersion) = splitPackageSpec(requestedPackageSpec)
    return if (!requestedName.equals(preferredPackageName, ignoreCase = true)) {
      preferredPackageName
    } else when {
      requestedVersion != null -> "$preferredPackageName@$requestedVersion"
      fallbackVersion.trim().isNotEmpty() -> "$preferredPackageName@${fallbackVersion.trim()}"
      else -> preferredPackageName
    }
  }

  private fun splitPackageSpec(spec: String): Pair<String, String?> {
    val trimmed = spec.trim()
    if (trimmed.isEmpty()) return "" to null
    // The last '@' is used so the leading '@' of a scoped name is not taken as the separator;
    // "@scope/pkg" gives separator 0 and so has no version.
    val separator = trimmed.lastIndexOf('@')
    if (separator <= 0) return trimmed to null
    val name = trimmed.substring(0, separator)
    val version = trimmed.substring(separator + 1).trim().ifEmpty { null }
    return name to version
  }
}
