/*
 * Coroutine context element carrying the agent execution mode, read through
 * CoroutineContext.agentMode.
 */
package com.github.sollerex.cod3.koog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AgentModeElement(val mode: AgentExecutionMode) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<AgentModeElement>
}
