/*
 * Selects the agent backend: the bundled one, or ACP with an optional command override.
 */
package com.github.sollerex.cod3.toolWindow.chat.model

sealed interface BackendRoute {
    data object Bundled : BackendRoute
    data class Acp(val commandOverride: String?) : BackendRoute
}
