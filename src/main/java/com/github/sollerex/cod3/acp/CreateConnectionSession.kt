/*
 * Prepares an agent session over an ACP client by initializing with file read and write
 * capability, authenticating if needed, then opening a session for the given working directory.
 * The steps run in this sequence, so a session is opened only after initialize and authentication
 * have returned. The IDE operations factory gets lambdas rather than values, so the active chat
 * and permission mode are read each time they are needed.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.ClientCapabilities
import com.agentclientprotocol.model.FileSystemCapability
import com.github.sollerex.cod3.settings.PluginSettingsState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.JsonNull

internal suspend fun AcpClientService.createConnectionSession(
    client: Client,
    processEnvironment: Map<String, String>,
    authFailureIsFatal: Boolean,
    allowInteractiveAuth: Boolean,
    settings: PluginSettingsState,
    sessionCwd: String,
    sessionUsageSnapshot: AtomicReference<AcpSessionUsageSnapshot?>,
): ClientSession {
    client.initialize(
        ClientInfo(
            capabilities = ClientCapabilities(
                fs = FileSystemCapability(readTextFile = true, writeTextFile = true)
            )
        )
    )
    // Failure tolerance is the inverse of authFailureIsFatal, so a non-fatal caller passes soft as
    // true.
    authenticateWithAgentIfNeeded(
        client = client,
        processEnvironment = processEnvironment,
        soft = !authFailureIsFatal,
        allowInteractiveAuth = allowInteractiveAuth,
        forceInteractiveAuth = !allowInteractiveAuth
    )

    return client.newSession(
        SessionCreationParameters(
            cwd = sessionCwd,
            mcpServers = buildMcpServers(settings),
            _meta = JsonNull,
        ),
        AcpClientService.IdeClientOperationsFactory(
            project = project,
            activeChatIdProvider = { activeChatId },
            permissionModeProvider = {
                AcpClientService.PermissionMode.fromSettings(PluginSettingsState.getInstance().preferredAgentMode)
            },
            onGlobalSessionNotification = { notification ->
                handleGlobalSessionNotification(notification, sessionUsageSnapshot)
            },
        )
    )
}
