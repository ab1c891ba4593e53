/*
 * Extension properties that read the chat id, agent mode and workspace root from a coroutine
 * context; mode falls back to CONFIRM when unset.
 */
package com.github.sollerex.cod3.koog

import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

val CoroutineContext.chatId: Int?
    get() = get(ChatIdElement.Key)?.chatId

val CoroutineContext.agentMode: AgentExecutionMode
    get() = get(AgentModeElement.Key)?.mode ?: AgentExecutionMode.CONFIRM

val CoroutineContext.workspaceRoot: Path?
    get() = get(WorkspaceRootElement.Key)?.root
