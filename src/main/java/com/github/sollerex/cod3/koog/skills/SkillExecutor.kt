package com.github.sollerex.cod3.koog.skills

import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.KoogAgentService
import com.github.sollerex.cod3.koog.KoogStreamEvent
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job

/**
 * Executes skills by applying their overrides to the ReAct agent loop.
 *
 * A skill runs as a scoped ReAct execution with:
 * - The skill's resolved system prompt
 * - Tool filtering (allowed tools and denied tools)
 * - Iteration limit override
 * - Output format override
 *
 * Usage:
 * ```
 * val executor = SkillExecutor.getInstance(project)
 * executor.execute("code-review", "--depth thorough", chatId, history, AgentExecutionMode.CONFIRM) { event -> ... }
 * ```
 */
@Service(Service.Level.PROJECT)
class SkillExecutor(private val project: Project) {

    private val logger = Logger.getInstance(SkillExecutor::class.java)

    /**
     * Execute a skill by name with optional arguments.
     *
     * The skill's system prompt, tool overrides, and iteration limit are applied
     * to a scoped ReAct agent execution. The [args] string is passed to the skill
     * as user input context within the prompt.
     *
     * @param skillName The skill name to execute
     * @param args Raw argument string (e.g. "--focus security main.py")
     * @param chatId Chat ID for conversation continuity
     * @param history Prior messages in the conversation
     * @param agentMode Default agent mode (may be overridden by skill config)
     * @param listener Callback for streaming events
     * @return The [Job] representing the execution, or null if the skill is not found or its parameters are invalid
     */
    fun execute(
        skillName: String,
        args: String,
        chatId: Int,
        history: List<ChatMessage>,
        agentMode: AgentExecutionMode = AgentExecutionMode.CONFIRM,
        listener: (KoogStreamEvent) -> Unit
    ): Job? {
        val registry = SkillRegistry.getInstance(project)
        // The registry is refreshed on every call, before the lookup, not once.
        registry.refresh()
        val skill = registry.get(skillName)
        // Failures are reported through the listener and null is returned, so no Job exists for
        // them.
        if (skill == null) {
            listener(KoogStreamEvent.Error(IllegalArgumentException("Unknown skill: /$skillName")))
            return null
        }

        // Validate parameters
        val paramErrors = validateParameters(skill, args)
        if (paramErrors.isNotEmpty()) {
            // All missing parameters are reported together in one error, one per line.
            val msg = "Skill /${skill.name} parameter errors:\n" +
                    paramErrors.joinToString("\n") { "- $it" }
            listener(KoogStreamEvent.Error(IllegalArgumentException(msg)))
            return null
        }

        // Build the full prompt: skill header + skill system prompt + user args.
        val skillPrompt = buildSkillPrompt(skill, args)

        // Build overrides
        val overrides = buildOverrides(skill)

        // Execute via KoogAgentService with overrides
        val agentService = project.getService(KoogAgentService::class.java)!!
        val effectiveMode = resolveMode(skill, agentMode)

        return agentService.run(
            chatId = chatId,
            userMessage = skillPrompt,
            history = history,
            executionMode = effectiveMode,
            skillOverrides = overrides,
            listener = listener
        )
    }

    /**
     * Build the prompt that will be sent to the agent as a user message.
     * Prepends the skill's system prompt guidance to the user's input.
     */
    internal fun buildSkillPrompt(skill: SkillDefinition, args: String): String {
        val sb = StringBuilder()
        val resolvedPrompt = SkillLoader.resolveSystemPrompt(skill)

        sb.appendLine("# Skill: ${skill.displayName}")
        sb.appendLine()
        sb.appendLine(resolvedPrompt)
        sb.appendLine()
        // The User Input section is left out when args is blank.
        if (args.isNotBlank()) {
            sb.appendLine("## User Input")
            sb.appendLine(args)
        }
        return sb.toString()
    }

    /**
     * Build [SkillOverrides] from a [SkillDefinition].
     */
    internal fun buildOverrides(skill: SkillDefinition): SkillOverrides {
        // The same resolved prompt also goes into the user message built by buildSkillPrompt, so
        // the agent receives it twice.
        val resolvedPrompt = SkillLoader.resolveSystemPrompt(skill)
        return SkillOverrides(
            additionalSystemPrompt = resolvedPrompt,
            allowedTools = skill.allowedTools,
            deniedTools = skill.deniedTools,
            maxIterations = skill.maxIterations,
            outputFormat = skill.outputFormat
        )
    }

    /**
     * Validate skill parameters against user-provided arguments.
     *
     * Parses the args string into a map of `--key value` pairs and checks
     * that all required parameters without a default are present.
     *
     * @return List of error messages. Empty = valid.
     */
    internal fun validateParameters(skill: SkillDefinition, args: String): List<String> {
        // With no declared parameters, args are not parsed at all.
        if (skill.parameters.isEmpty()) return emptyList()
        val errors = mutableListOf<String>()

        val parsedArgs = parseArgs(args)

        for (param in skill.parameters) {
            // Only presence is checked: a declared default satisfies a required parameter, values
            // are not checked against the parameter type, and positional arguments never satisfy a
            // named parameter.
            if (param.required && !parsedArgs.containsKey(param.name) && param.default == null) {
                errors.add("Required parameter '${param.name}' is missing")
            }
        }

        return errors
    }

    /**
     * Parse a raw args string (e.g. `--depth thorough --focus security path/to/file.py`)
     * into a map of parameter names to values.
     *
     * Handles:
     * - `--key value` → mapping
     * - `--key=value` → mapping
     * - `--flag` → "true"
     * - Quoted values: `--name "hello world"`
     *
     * Positional args (not starting with `--`) are stored under `_pos_<current map size>`.
     */
    internal fun parseArgs(args: String): Map<String, String> {
        if (args.isBlank()) return emptyMap()
        val result = LinkedHashMap<String, String>()
        val tokens = tokenize(args)

        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            if (token.startsWith("--")) {
                val key = token.removePrefix("--")
                if (key.contains("=")) {
                    // Splits on the first "=" only, so "--a=b=c" maps a to "b=c".
                    val (k, v) = key.split("=", limit = 2)
                    // A key given twice keeps its last value.
                    result[k] = v
                } else if (i + 1 < tokens.size && !tokens[i + 1].startsWith("--")) {
                    result[key] = tokens[i + 1]
                    i++
                } else {
                    result[key] = "true"
                }
            } else {
                // Positional keys use the map size at that moment, so they count named entries
                // too: "a --x 1 b" gives _pos_0=a, x=1, _pos_2=b.
                result["_pos_${result.size}"] = token
            }
            i++
        }
        return result
    }

    /**
     * Tokenize an args string, handling quoted values.
     */
    private fun tokenize(input: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inQuote = false
        var quoteChar = ' '

        for (ch in input) {
            when {
                // An unclosed quote runs to the end of input. A quote of the other kind inside a
                // quoted part is kept as text.
                !inQuote && (ch == '"' || ch == '\'') -> {
                    inQuote = true
                    quoteChar = ch
                }

                // The quote characters themselves are never kept, so a"b c" yields the single
                // token ab c, and an empty "" adds no token.
                inQuote && ch == quoteChar -> {
                    inQuote = false
                }

                !inQuote && ch.isWhitespace() -> {
                    if (current.isNotEmpty()) {
                        tokens.add(current.toString())
                        current.clear()
                    }
                }

                else -> current.append(ch)
            }
        }
        if (current.isNotEmpty()) {
            tokens.add(current.toString())
        }
        return tokens
    }

    /**
     * Resolve the effective agent mode, taking skill tool restrictions into account.
     *
     * If the skill restricts itself to an allowed set with no write tools (and no denied tools),
     * PLAN mode is forced. Otherwise the user's chosen mode is kept.
     */
    internal fun resolveMode(skill: SkillDefinition, currentMode: AgentExecutionMode): AgentExecutionMode {
        // PLAN is forced only when the allowed set is non-empty, nothing is denied, and no allowed
        // tool is in WRITE_TOOLS. A skill with any denied tool keeps the caller's mode.
        if (skill.allowedTools.isNotEmpty() && skill.deniedTools.isEmpty()) {
            val hasWriteTools = skill.allowedTools.any { it in WRITE_TOOLS }
            if (!hasWriteTools) {
                return AgentExecutionMode.PLAN
            }
        }
        return currentMode
    }

    companion object {
        internal val WRITE_TOOLS = setOf(
            "write_file", "edit_file", "multi_edit_file",
            "run_command", "git_commit"
        )

        fun getInstance(project: Project): SkillExecutor =
            project.getService(SkillExecutor::class.java)
    }
}
