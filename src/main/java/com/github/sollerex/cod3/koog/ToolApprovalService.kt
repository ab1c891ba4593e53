package com.github.sollerex.cod3.koog

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Service that manages tool call approval policies.
 *
 * Allows users to:
 * - Auto-approve specific tools
 * - Auto-approve specific tool + argument patterns
 * - Require approval for certain operations
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
    name = "Cod3ToolApprovalService",
    storages = [Storage("cod3-tool-approvals.xml")]
)
class ToolApprovalService : PersistentStateComponent<ToolApprovalService.State> {

    /**
     * Approval mode for a tool.
     */
    enum class ApprovalMode {
        /** Always ask for approval */
        ALWAYS_ASK,
        /** Auto-approve for current session only */
        SESSION_AUTO,
        /** Always auto-approve (persisted) */
        ALWAYS_AUTO,
        /** Auto-approve matching patterns */
        PATTERN_AUTO
    }

    /**
     * Tool approval configuration.
     */
    data class ToolApproval(
        var mode: ApprovalMode = ApprovalMode.ALWAYS_ASK,
        var autoApprovedPatterns: MutableSet<String> = mutableSetOf()
    )

    /**
     * Persistent state.
     */
    data class State(
        var toolApprovals: MutableMap<String, ToolApproval> = mutableMapOf()
    )

    private var myState = State()

    // Session-scoped approvals (cleared on restart)
    private val sessionApprovals = ConcurrentHashMap<String, ApprovalMode>()

    /**
     * Returns the live state, which the platform serializes to cod3-tool-approvals.xml.
     */
    override fun getState(): State = myState

    override fun loadState(state: State) {
        // Replaces the whole state. Session approvals are unaffected.
        myState = state
    }

    /**
     * Check if a tool call should be auto-approved.
     *
     * @param toolName The name of the tool
     * @param commandOrArgs Optional command/arguments for pattern matching
     * @return true if should be auto-approved
     */
    fun shouldAutoApprove(toolName: String, commandOrArgs: String? = null): Boolean {
        // Check session approvals first
        val sessionMode = sessionApprovals[toolName]
        // Session entries are checked first, so a session SESSION_AUTO or ALWAYS_AUTO approves
        // even when the persisted mode is ALWAYS_ASK. Other session modes fall through to the
        // persisted setting.
        if (sessionMode == ApprovalMode.SESSION_AUTO || sessionMode == ApprovalMode.ALWAYS_AUTO) {
            return true
        }

        // Check persisted approvals
        val approval = myState.toolApprovals[toolName] ?: return false

        return when (approval.mode) {
            ApprovalMode.ALWAYS_AUTO -> true
            ApprovalMode.SESSION_AUTO -> sessionApprovals[toolName] == ApprovalMode.SESSION_AUTO
            ApprovalMode.PATTERN_AUTO -> {
                // Without arguments there is nothing to match, so pattern mode never approves a
                // bare call.
                if (commandOrArgs == null) return false
                // An exact match is case-sensitive, but the glob check ignores case.
                approval.autoApprovedPatterns.any { pattern ->
                    commandOrArgs == pattern || matchesGlob(commandOrArgs, pattern)
                }
            }
            ApprovalMode.ALWAYS_ASK -> false
        }
    }

    /**
     * Set approval mode for a tool.
     */
    fun setApprovalMode(toolName: String, mode: ApprovalMode, sessionOnly: Boolean = false) {
        // Session entries live only in memory. Persisted entries go into myState, whose plain maps
        // are not thread-safe.
        if (sessionOnly) {
            sessionApprovals[toolName] = mode
        } else {
            // Keeps any existing patterns and changes only the mode.
            val approval = myState.toolApprovals.getOrPut(toolName) { ToolApproval() }
            approval.mode = mode
        }
    }

    /**
     * Add an auto-approved pattern for a tool.
     *
     * @param toolName The tool name
     * @param pattern An exact command or glob pattern (* and ?)
     */
    fun addAutoApprovedPattern(toolName: String, pattern: String) {
        val approval = myState.toolApprovals.getOrPut(toolName) { ToolApproval() }
        approval.autoApprovedPatterns.add(pattern)
        // Switches ALWAYS_ASK to PATTERN_AUTO so the new pattern takes effect. ALWAYS_AUTO and
        // SESSION_AUTO are left unchanged.
        if (approval.mode == ApprovalMode.ALWAYS_ASK) {
            approval.mode = ApprovalMode.PATTERN_AUTO
        }
    }

    /**
     * Remove an auto-approved pattern.
     */
    fun removeAutoApprovedPattern(toolName: String, pattern: String) {
        // The mode stays as it is. With an empty set, PATTERN_AUTO approves nothing.
        myState.toolApprovals[toolName]?.autoApprovedPatterns?.remove(pattern)
    }

    /**
     * Get approval configuration for a tool.
     */
    fun getApproval(toolName: String): ToolApproval? {
        // Returns the stored object, so changes to it alter the persisted state.
        return myState.toolApprovals[toolName]
    }

    /**
     * Get all auto-approved patterns for a tool.
     */
    fun getAutoApprovedPatterns(toolName: String): Set<String> {
        // Returns the stored mutable set typed as read-only, not a copy.
        return myState.toolApprovals[toolName]?.autoApprovedPatterns ?: emptySet()
    }

    /**
     * Reset approval for a tool (always ask next time).
     */
    fun resetApproval(toolName: String) {
        // Both stores are cleared, so the next check returns false.
        myState.toolApprovals.remove(toolName)
        sessionApprovals.remove(toolName)
    }

    /**
     * Reset all approvals.
     */
    fun resetAllApprovals() {
        myState.toolApprovals.clear()
        sessionApprovals.clear()
    }

    /**
     * Clear only session approvals (persisted approvals remain).
     */
    fun clearSessionApprovals() {
        sessionApprovals.clear()
    }

    /**
     * Get a summary of approval states for display.
     */
    fun getApprovalSummary(): Map<String, String> {
        val result = mutableMapOf<String, String>()

        for ((tool, approval) in myState.toolApprovals) {
            val desc = when (approval.mode) {
                ApprovalMode.ALWAYS_AUTO -> "Always auto-approve"
                ApprovalMode.SESSION_AUTO -> "Auto-approve (session)"
                ApprovalMode.PATTERN_AUTO -> "Auto-approve patterns: ${approval.autoApprovedPatterns.joinToString(", ")}"
                ApprovalMode.ALWAYS_ASK -> "Always ask"
            }
            result[tool] = desc
        }

        // Persisted entries take precedence. A session mode is shown only for tools with no
        // persisted entry.
        for ((tool, mode) in sessionApprovals) {
            if (tool !in result) {
                result[tool] = "Session: ${mode.name}"
            }
        }

        return result
    }

    /**
     * Turns the glob into a regex and matches the whole input. For example, "ls ?.txt" becomes
     * escaped "ls ", then ".", then escaped ".txt", which matches "LS a.txt". An empty pattern
     * matches only an empty input.
     */
    private fun matchesGlob(input: String, pattern: String): Boolean {
        val regex = pattern.split('*').joinToString(".*") { part ->
            part.split('?').joinToString(".") { literal ->
                if (literal.isEmpty()) "" else Regex.escape(literal)
            }
        }
        // Any regex failure counts as no match, so the call is not auto-approved.
        return try {
            Regex(regex, RegexOption.IGNORE_CASE).matches(input)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * List of tools that are considered safe for auto-approval.
         */
        val SAFE_TOOLS = setOf(
            "view_file",
            "view_many_files",
            "list_directory",
            "glob_search",
            "find",
            "grep_search",
            "search_documents",
            "list_memories",
            "web_search"
        )

        /**
         * List of tools that modify state and may need careful approval.
         */
        val MODIFYING_TOOLS = setOf(
            "write_file",
            "edit_file",
            "multi_edit_file",
            "run_command",
            "save_memory"
        )

        fun getInstance(): ToolApprovalService {
            return ApplicationManager.getApplication()
                .getService(ToolApprovalService::class.java)
        }
    }
}
