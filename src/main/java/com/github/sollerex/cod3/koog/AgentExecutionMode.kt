/*
 * Defines the agent's execution modes and the tool-name gate for them. Only PLAN restricts tools;
 * it allows only names in a fixed read-only set. getRestrictionMessage builds on isToolAllowed, so
 * each rejected call gets a user-facing explanation.
 */
package com.github.sollerex.cod3.koog

enum class AgentExecutionMode {
    CHAT,
    CONFIRM, // Default mode
    AUTO,
    PLAN; // Only the read-only tools in PLAN_MODE_ALLOWED_TOOLS
    
    companion object {
        val PLAN_MODE_ALLOWED_TOOLS = setOf(
            "view_file",
            "view_many_files",
            "list_directory",
            "grep_search",
            "glob_search",
            "codebase_search",
            "search_documents",
            "git_status",
            "git_diff",
            "git_log",
            "thinking",
            "ask_user",
            "list_memories",
            "read_diagnostics",
            "web_search",
            "find",
            "git",
            "repo_map",
            "diff_preview",
            "todo_write",
            "todo_read"
        )
        
        fun isToolAllowed(mode: AgentExecutionMode, toolName: String): Boolean {
            return when (mode) {
                // The set and the name are both lowercased, so "View_File" matches; the set is
                // lowercased again on every call.
                PLAN -> PLAN_MODE_ALLOWED_TOOLS.map { it.lowercase() }.contains(toolName.lowercase())
                else -> true
            }
        }
        
        /**
         * Returns null when the tool may run, including every mode other than PLAN, so a non-null
         * result means the call should be blocked.
         */
        fun getRestrictionMessage(mode: AgentExecutionMode, toolName: String): String? {
            return when (mode) {
                PLAN -> {
                    if (!isToolAllowed(mode, toolName)) {
                        "❌ **Plan Mode**: Tool '$toolName' is not allowed. Plan mode only permits read-only operations (view_file, grep_search, etc.). Switch to build mode to make changes."
                    } else null
                }
                else -> null
            }
        }
    }
}
