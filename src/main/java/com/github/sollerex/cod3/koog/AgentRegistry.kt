/*
 * Holds a fixed table of four agent profiles, keyed by lowercase name, where each profile pairs an
 * execution mode with tool allow and deny sets, extra prompt text and an iteration cap. Lookups
 * lowercase the requested name, and list and subagents split the table on the isSubagent flag.
 * isToolAllowed checks a tool against a profile's deny set, then its optional allow set, and
 * otherwise permits the tool. getRestrictionMessage builds user-facing text only when that check
 * fails.
 */
package com.github.sollerex.cod3.koog

object AgentRegistry {

    /**
     * Because the deny set is checked before allowedTools, a tool named in both sets is denied.
     */
    data class AgentInfo(
        val name: String,
        val displayName: String,
        val description: String,
        val mode: AgentExecutionMode,
        val allowedTools: Set<String>?,       // null = all tools
        val deniedTools: Set<String>,         // tools explicitly denied
        val systemPromptAdditions: String,
        val maxIterations: Int,
        val isSubagent: Boolean = false
    )

    /**
     * Each key is lowercase and equals its profile's name, which get depends on because it
     * lowercases its input. Since mapOf keeps insertion order, the lists built from values follow
     * declaration order.
     */
    private val agents = mapOf(
        "build" to AgentInfo(
            name = "build",
            displayName = "Build",
            description = "Full-featured agent for implementing changes. Has access to all tools.",
            mode = AgentExecutionMode.CONFIRM,
            allowedTools = null,  // all tools allowed
            deniedTools = emptySet(),
            systemPromptAdditions = """
                You are in BUILD mode. You can read, edit, and execute commands.
                Make precise, minimal changes. Test your changes when appropriate.
            """.trimIndent(),
            maxIterations = 30
        ),

        "plan" to AgentInfo(
            name = "plan",
            displayName = "Plan",
            description = "Read-only agent for analysis and planning. Cannot modify files.",
            mode = AgentExecutionMode.PLAN,
            allowedTools = AgentExecutionMode.PLAN_MODE_ALLOWED_TOOLS,
            deniedTools = setOf("edit_file", "multi_edit_file", "write_file", "run_command"),
            systemPromptAdditions = """
                You are in PLAN mode. You can ONLY read and analyze - no modifications allowed.
                Focus on:
                1. Understanding the codebase structure
                2. Identifying relevant files and patterns
                3. Creating a detailed plan with specific steps
                4. Noting potential issues or edge cases

                When done planning, summarize your findings and recommend switching to BUILD mode.
            """.trimIndent(),
            maxIterations = 20
        ),

        "explore" to AgentInfo(
            name = "explore",
            displayName = "Explore",
            description = "Fast agent for quick codebase exploration. Used as subagent.",
            mode = AgentExecutionMode.PLAN,
            allowedTools = setOf(
                "view_file", "view_many_files", "list_directory",
                "grep_search", "glob_search", "codebase_search"
            ),
            deniedTools = setOf("edit_file", "multi_edit_file", "write_file", "run_command", "thinking"),
            systemPromptAdditions = """
                You are an EXPLORE subagent. Your job is quick codebase exploration.
                Be fast and focused. Return findings concisely.
                Do NOT make changes - only gather information.
            """.trimIndent(),
            maxIterations = 10,
            isSubagent = true
        ),

        "auto" to AgentInfo(
            name = "auto",
            displayName = "Auto",
            description = "Full access without confirmations. Use with caution.",
            mode = AgentExecutionMode.AUTO,
            allowedTools = null,
            deniedTools = emptySet(),
            systemPromptAdditions = """
                You are in AUTO mode with full access. All tools execute without confirmation.
                Be extra careful - your actions take effect immediately.
            """.trimIndent(),
            maxIterations = 50
        )
    )

    /**
     * For example, "PLAN" and "Plan" both return the plan profile, and a name not in the table
     * returns null.
     */
    fun get(name: String): AgentInfo? = agents[name.lowercase()]

    /**
     * The "build" key is always present in this fixed map, so the !! does not throw.
     */
    fun default(): AgentInfo = agents["build"]!!

    /**
     * Leaves out explore and returns build, plan and auto in that order.
     */
    fun list(): List<AgentInfo> = agents.values.filter { !it.isSubagent }

    fun subagents(): List<AgentInfo> = agents.values.filter { it.isSubagent }

    /**
     * Check if a tool is allowed for the given agent.
     */
    fun isToolAllowed(agentName: String, toolName: String): Boolean {
        // An agent name that is not in the table gets no restrictions, so every tool is allowed.
        val agent = get(agentName) ?: return true

        // Check denied list first
        if (toolName.lowercase() in agent.deniedTools.map { it.lowercase() }) {
            // Both sides are lowercased before comparison, so "Edit_File" under plan is denied.
            return false
        }

        // If allowedTools specified, check whitelist
        val allowed = agent.allowedTools
        if (allowed != null) {
            // With an allow set present, a tool not named in it is refused even if it is not
            // denied. For example, explore rejects any tool outside its six listed names.
            return toolName.lowercase() in allowed.map { it.lowercase() }
        }

        // This is reached only when the profile has no allow set (build or auto) and the tool is
        // not denied.
        return true
    }

    /**
     * Get a restriction message for denied tools.
     */
    fun getRestrictionMessage(agentName: String, toolName: String): String? {
        // Unknown agents also return null here, because isToolAllowed treats them as unrestricted.
        if (isToolAllowed(agentName, toolName)) return null
        val agent = get(agentName) ?: return null

        // The message repeats toolName exactly as passed, not lowercased, and ends with the
        // agent's description.
        return "❌ **${agent.displayName} Mode**: Tool '$toolName' is not allowed. ${agent.description}"
    }
}
