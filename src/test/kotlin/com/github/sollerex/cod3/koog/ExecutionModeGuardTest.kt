/*
 * Checks the static guard in AgentExecutionMode. In PLAN, getRestrictionMessage returns a message
 * that names each changing tool in quotes, and isToolAllowed accepts every read-only name,
 * including one in upper case. CHAT, CONFIRM and AUTO return null for every tool.
 */
package com.github.sollerex.cod3.koog

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The mode guard: PLAN lets only read-only tools through, the other modes let everything through. */
class ExecutionModeGuardTest {

    /**
     * Joins the approval service's modifying set with four more names that the guard must also
     * refuse in PLAN.
     */
    private val writeTools = ToolApprovalService.MODIFYING_TOOLS + listOf("git_commit", "delete_memory", "snapshot", "invoke_subagent")

    @Test
    fun `plan mode refuses every tool that changes something and names it`() {
        for (tool in writeTools) {
            val message = AgentExecutionMode.getRestrictionMessage(AgentExecutionMode.PLAN, tool)
            assertTrue(message != null && message.contains("'$tool'"), "$tool: $message")
        }
    }

    @Test
    fun `plan mode lets read-only tools through, ignoring case`() {
        val readTools = ToolApprovalService.SAFE_TOOLS + listOf("git", "repo_map", "todo_write", "read_diagnostics", "VIEW_FILE")
        // Collecting the refused names makes one failure report every wrongly blocked tool at
        // once.
        assertEquals(emptyList<String>(), readTools.filterNot { AgentExecutionMode.isToolAllowed(AgentExecutionMode.PLAN, it) })
    }

    @Test
    fun `the other modes allow every tool`() {
        for (mode in listOf(AgentExecutionMode.CHAT, AgentExecutionMode.CONFIRM, AgentExecutionMode.AUTO)) {
            for (tool in writeTools) assertNull(AgentExecutionMode.getRestrictionMessage(mode, tool), "$mode $tool")
        }
    }
}
