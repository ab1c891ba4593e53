/*
 * Builds the agent's LLM prompt: a system prompt made from tool, skill and subagent specs plus
 * environment metadata, followed by the chat history as user and assistant turns. The caller first
 * gets the system prompt string from buildStreamingSystemPrompt, then passes it with the history
 * to buildPrompt. buildStreamingSystemPrompt turns tool definitions into specs, calls
 * buildAgentEnvironment, and reads skills and subagents from project registries, refreshing each
 * one first. Environment gathering reads settings, an environment variable, memories, project
 * context, an AGENTS.md file and git output. Failures in several of these fall back to empty
 * strings, empty lists or nulls instead of throwing.
 */
package com.github.sollerex.cod3.koog.streaming

import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.KoogPromptTemplates
import com.github.sollerex.cod3.koog.MemoryService
import com.github.sollerex.cod3.koog.ProjectContextService
import com.github.sollerex.cod3.koog.ToolDefinition
import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.util.ShellUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit

class AgentPromptBuilder(
    private val project: Project,
    private val projectRoot: Path
) {

    fun buildPrompt(history: List<ChatMessage>, systemPrompt: String): Prompt =
        prompt("cod3-agent-${UUID.randomUUID()}") {
            system(systemPrompt)
            // Messages keep their history order, and each mapped entry's role decides whether it
            // becomes a user turn or an assistant turn.
            history.forEach { message ->
                val entry = PromptHistoryMapper.map(message)
                when (entry.role) {
                    PromptHistoryRole.USER -> user(entry.content)
                    PromptHistoryRole.ASSISTANT -> assistant(entry.content)
                }
            }
        }

    fun buildStreamingSystemPrompt(
        toolDefinitions: Collection<ToolDefinition>,
        agentMode: AgentExecutionMode
    ): String {
        val specs = toolDefinitions.map { definition ->
            KoogPromptTemplates.ToolSpec(
                name = definition.name,
                description = definition.description,
                parameters = definition.parameters.map { param ->
                    val typeHint = param.typeLabel?.let { ": $it" } ?: ""
                    // A parameter is rendered as name, then optional type hint, then "?" when not
                    // required; for example, "path" with typeLabel "string" and required false
                    // gives "path: string?".
                    val optional = if (param.required) "" else "?"
                    "${param.name}$typeHint$optional"
                }
            )
        }
        val environment = buildAgentEnvironment()
        val skillSpecs = loadAutoInvokableSkills()
        val subagentSpecs = loadSubagents()
        return KoogPromptTemplates.agentSystemPrompt(specs, environment, agentMode, skillSpecs, subagentSpecs)
    }

    private fun loadAutoInvokableSkills(): List<KoogPromptTemplates.SkillSpec> {
        return try {
            val registry = SkillRegistry.getInstance(project)
            // The registry is refreshed before it is read, so each system prompt sees its current
            // state.
            registry.refresh()
            registry.autoInvokable().map { skill ->
                KoogPromptTemplates.SkillSpec(
                    name = skill.name,
                    description = skill.description,
                    parameters = skill.parameters.map { p ->
                        val optional = if (p.required) "" else "?"
                        "${p.name}$optional"
                    }
                )
            }
        } catch (e: Exception) {
            // Any exception from lookup, refresh or mapping leaves the prompt with no skills
            // rather than failing the build.
            emptyList()
        }
    }

    private fun loadSubagents(): List<KoogPromptTemplates.SubagentSpec> {
        return try {
            val registry = SubagentRegistry.getInstance(project)
            registry.refresh()
            registry.all().map { subagent ->
                KoogPromptTemplates.SubagentSpec(
                    name = subagent.name,
                    description = subagent.description,
                    model = subagent.modelId
                )
            }
        } catch (e: Exception) {
            // The same fallback as for skills: a failure yields no subagents, and prompt building
            // goes on.
            emptyList()
        }
    }

    /**
     * Build agent environment metadata for the system prompt.
     */
    fun buildAgentEnvironment(): KoogPromptTemplates.AgentEnvironment {
        val absoluteRoot = projectRoot.normalize()
        val settings = PluginSettingsState.getInstance()
        val blockedCommands = collectBlockedCommands(settings)
        // Each memory becomes a "- " bullet on its own line, and no memories give an empty string.
        val userMemories = MemoryService.getInstance().getMemories().joinToString("\n") { "- $it" }
        val projectContext = runCatching {
            ProjectContextService.getInstance(project).detectContext().toPromptSection()
        }.getOrDefault("")
        val agentsInstructions = readAgentsInstructions(absoluteRoot)
        // Git commands run only when ".git" is a directory; a plain ".git" file reads as not a
        // repo here and in isGitRepo.
        val (gitBranch, recentChanges) = if (Files.isDirectory(absoluteRoot.resolve(".git"))) {
            getGitInfo(absoluteRoot)
        } else Pair(null, null)

        return KoogPromptTemplates.AgentEnvironment(
            workingDirectory = absoluteRoot.toString(),
            os = SystemInfo.OS_NAME,
            shell = ShellUtils.detectShellExecutable(),
            isGitRepo = Files.isDirectory(absoluteRoot.resolve(".git")),
            blockedCommands = blockedCommands,
            ignoreHints = DEFAULT_IGNORE_HINTS,
            userMemories = userMemories,
            projectContext = projectContext,
            agentsInstructions = agentsInstructions,
            gitBranch = gitBranch,
            gitStagedChanges = recentChanges
        )
    }

    /**
     * The three paths are tried in order and the first existing file wins. A read error returns ""
     * without trying later paths. Content over 2000 characters, such as a 2500-character file, is
     * cut to its first 2000 followed by a truncation marker.
     */
    fun readAgentsInstructions(root: Path): String {
        val locations = listOf(
            root.resolve("AGENTS.md"),
            root.resolve(".claude/AGENTS.md"),
            root.resolve(".cod3/AGENTS.md")
        )
        for (location in locations) {
            if (Files.exists(location)) {
                return runCatching {
                    val content = Files.readString(location)
                    if (content.length > 2000) {
                        content.take(2000) + "\n[...truncated...]"
                    } else {
                        content
                    }
                }.getOrDefault("")
            }
        }
        return ""
    }

    fun getGitInfo(root: Path): Pair<String?, String?> {
        return runCatching {
            // stderr is merged into stdout, so this output is whatever git printed, trimmed.
            val branch = ProcessBuilder("git", "rev-parse", "--abbrev-ref", "HEAD")
                .directory(root.toFile())
                .redirectErrorStream(true)
                .start()
                .let { process ->
                    process.inputStream.bufferedReader().readText().trim().also {
                        // readText blocks until the process closes its output, so the 5-second
                        // wait bounds only the exit after that point.
                        process.waitFor(5, TimeUnit.SECONDS)
                    }
                }

            // With -sb the first output line is the branch header, so file entries start on the
            // second line.
            val status = ProcessBuilder("git", "status", "--porcelain", "-sb")
                .directory(root.toFile())
                .redirectErrorStream(true)
                .start()
                .let { process ->
                    process.inputStream.bufferedReader().readText().trim().also {
                        process.waitFor(5, TimeUnit.SECONDS)
                    }
                }

            val lines = status.lines()
            // Example: 15 lines means a header plus 14 files; 10 are shown, followed by "... and 4
            // more files" (15 - 11). A header alone gives null.
            val modifiedFiles = if (lines.size > 1) {
                lines.drop(1).take(10).joinToString("\n") { "  $it" } +
                    if (lines.size > 11) "\n  ... and ${lines.size - 11} more files" else ""
            } else null

            // A blank branch string becomes null, so the prompt omits it.
            Pair(branch.takeIf { it.isNotBlank() }, modifiedFiles)
        }.getOrDefault(Pair(null, null))
    }

    companion object {
        /**
         * These defaults always come first in the merged list, before additions from the
         * environment and settings.
         */
        val DEFAULT_BLOCKED_COMMANDS = listOf(
            "curl", "wget", "scp", "sftp", "ssh",
            "sudo", "apt", "apt-get", "dnf", "yum", "brew",
            "npm install", "pip install", "pip3 install",
            "docker", "kubectl", "helm"
        )
        val DEFAULT_IGNORE_HINTS = listOf(".git/", ".env*", "secrets/keys")

        /**
         * The merge order is defaults, then env, then settings. Entries are trimmed and empties
         * dropped, and distinct keeps the first occurrence; for example, settings "docker, make"
         * add only "make".
         */
        fun collectBlockedCommands(settings: PluginSettingsState): List<String> {
            val fromEnv = parseBlockedCsv(System.getenv("COD3_BLOCKED_COMMANDS"))
            val fromSettings = parseBlockedCsv(settings.blockedCommands)
            return (DEFAULT_BLOCKED_COMMANDS + fromEnv + fromSettings)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }

        /**
         * Null or blank input gives an empty list; "a, ,b" gives ["a", "b"].
         */
        fun parseBlockedCsv(raw: String?): List<String> =
            raw?.takeIf { it.isNotBlank() }
                ?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
    }
}
