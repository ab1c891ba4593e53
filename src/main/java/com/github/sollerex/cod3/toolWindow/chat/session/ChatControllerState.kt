/*
 * Plain mutable holder for one chat's session values, read and written through ChatController's
 * forwarding properties. Only titleGenerated, mode, target, agent key and model take constructor
 * values. Auto context starts off, no worktree or overrides are set, and the token count starts at
 * 0. pendingMessages is a val, so the deque handed out stays the same instance.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.QueuedMessage

import java.nio.file.Path
import java.util.ArrayDeque

class ChatControllerState(
    hasPersistedMessages: Boolean,
    initialAgentMode: AgentMode,
    initialExecutionTarget: ExecutionTarget,
    initialModelId: String,
    initialSelectedChatAgentKey: String,
) {
    var titleGenerated: Boolean = hasPersistedMessages
    var lastAssistantHadPlan = false
    var agentMode: AgentMode = initialAgentMode
    var executionTarget: ExecutionTarget = initialExecutionTarget
    var autoContextEnabled: Boolean = false
    var selectedChatAgentKey: String = initialSelectedChatAgentKey
    var selectedModelId: String = initialModelId
    var worktreeRootOverride: Path? = null
    var streamingAssistantTokens: Int = 0
    val pendingMessages: ArrayDeque<QueuedMessage> = ArrayDeque()
    var pendingSkillOverrides: SkillOverrides? = null
    var pendingModelOverride: String? = null
    var pendingExecutionModeOverride: AgentExecutionMode? = null
}
