/*
 * Decides which backend serves a chat prompt. resolveRoutedPrompt turns an "@acp" or
 * "@acp(command)" prefix into an Acp route and otherwise keeps Bundled.
 * resolveEffectiveBackendRoute ranks its choices in order: an explicit command first, then the
 * selected agent key, then a plain Acp route, then the execution target's default.
 */
package com.github.sollerex.cod3.toolWindow.chat.util

import com.github.sollerex.cod3.toolWindow.chat.model.BackendRoute
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.toolWindow.chat.model.RoutedPrompt

internal fun resolveRoutedPrompt(rawInput: String): RoutedPrompt {
    val trimmed = rawInput.trim()
    if (!trimmed.startsWith("@acp")) {
        return RoutedPrompt(trimmed, trimmed, BackendRoute.Bundled)
    }

    val tail = trimmed.removePrefix("@acp").trimStart()
    if (tail.isBlank()) {
        return RoutedPrompt(trimmed, trimmed, BackendRoute.Bundled)
    }

    // "@acp(command) prompt" selects an explicit ACP command for this prompt
    if (tail.startsWith("(")) {
        val closeIdx = tail.indexOf(')')
        // Requiring closeIdx > 1 means the parentheses must hold something. "@acp() hi" and
        // "@acp(x)" with no prompt fall through to Acp(null), keeping the parentheses in the
        // prompt text.
        if (closeIdx > 1) {
            val commandOverride = tail.substring(1, closeIdx).trim().takeIf { it.isNotEmpty() }
            val prompt = tail.substring(closeIdx + 1).trimStart()
            if (prompt.isNotBlank()) {
                return RoutedPrompt(prompt, prompt, BackendRoute.Acp(commandOverride))
            }
        }
    }

    return RoutedPrompt(tail, tail, BackendRoute.Acp(null))
}

@JvmOverloads
internal fun resolveEffectiveBackendRoute(
    route: BackendRoute,
    executionTarget: ExecutionTarget,
    selectedAgentKey: String = "__default__"
): BackendRoute {
    val hasSelectedAcpAgent = selectedAgentKey.isNotBlank() && selectedAgentKey != "__default__"
    if (route is BackendRoute.Acp && !route.commandOverride.isNullOrBlank()) {
        return route
    }

    if (hasSelectedAcpAgent) {
        return BackendRoute.Acp(commandOverride = selectedAgentKey)
    }

    if (route is BackendRoute.Acp) {
        return route
    }

    return when (executionTarget) {
        // WORKTREE, LOCAL and AUTO stay Bundled; only SSH and DOCKER default to Acp with no
        // command.
        ExecutionTarget.LOCAL, ExecutionTarget.AUTO -> BackendRoute.Bundled
        ExecutionTarget.WORKTREE -> BackendRoute.Bundled
        ExecutionTarget.SSH, ExecutionTarget.DOCKER -> BackendRoute.Acp(commandOverride = null)
    }
}
