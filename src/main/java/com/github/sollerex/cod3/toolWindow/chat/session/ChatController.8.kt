package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.AcpRegistryAgent
import com.github.sollerex.cod3.acp.AcpRegistryInstallDialog
import com.github.sollerex.cod3.acp.AcpRegistryService
import com.github.sollerex.cod3.acp.AcpSessionControlsSnapshot
import com.github.sollerex.cod3.acp.OpenCodeCustomProvider
import com.github.sollerex.cod3.acp.OpenCodeOnboardingSupport
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.koog.koogChatService
import com.github.sollerex.cod3.koog.skills.SkillExecutor
import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.chat.ChatBubble
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

/**
 * Drives agent install, uninstall and onboarding configuration, and streams assistant replies into
 * the chat UI.
 */
class ChatController(private val project: Project) {
    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var referencePopupProvider: ReferencePopupProvider
    private lateinit var scroll: JScrollPane

    private var acpControlsSnapshot: AcpSessionControlsSnapshot? = null

    private fun installAcpAgentFromRegistry() {
        val service = service<AcpRegistryService>()
        val settings = PluginSettingsState.getInstance()
        // Migration runs before acpAgents is read below, so the installed-id set reflects the
        // migrated list.
        settings.ensureAcpAgentsMigrated()

        val agents = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<List<AcpRegistryAgent>, Exception>(
                { service.fetchRegistry() },
                MyBundle.message("acp.registry.progress.fetch"),
                true,
                project
            )
        } catch (ex: Exception) {
            // Any failure, including cancellation, ends the flow with nothing persisted. A null
            // exception message falls back to the bundled text.
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("acp.registry.dialog.title")
            )
            return
        }

        // Agents with a blank registryId are left out of the set.
        val installedRegistryIds = settings.acpAgents
            .mapNotNull { it.registryId.takeIf(String::isNotBlank) }
            .toSet()
        val dialog = AcpRegistryInstallDialog(project, agents, installedRegistryIds)
        // Cancelling the dialog or selecting nothing returns without changing settings.
        if (!dialog.showAndGet()) return
        val selectedAgent = dialog.selectedAgent() ?: return

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(selectedAgent) },
                MyBundle.message("acp.registry.progress.install", selectedAgent.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("acp.registry.dialog.title")
            )
            return
        }
        persistInstalledAcpAgent(installed)
    }

    private fun installOpenCodeAgentFromOnboarding() {
        val service = service<AcpRegistryService>()
        val registry = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<AcpRegistryAgent, Exception>(
                { OpenCodeOnboardingSupport.resolveRegistryAgent(service) },
                MyBundle.message("chat.onboarding.opencode.install.progress"),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("chat.onboarding.opencode.install.button")
            )
            return
        }

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(registry) },
                MyBundle.message("acp.registry.progress.install", registry.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("chat.onboarding.opencode.install.button")
            )
            return
        }

        val settings = PluginSettingsState.getInstance()
        // The existing ne0 entry is rewritten only when the flag is on and ne0 is installed. That
        // upsert runs before persistInstalledAcpAgent, so the agent left selected is the OpenCode
        // one.
        if (FeatureFlags.simplifiedChatOnboardingEnabled() && OpenCodeOnboardingSupport.isNe0Installed(settings)) {
            settings.upsertAcpAgent(OpenCodeOnboardingSupport.asNe0Agent(installed, settings))
        }
        persistInstalledAcpAgent(installed)
    }

    private fun installNe0AgentFromOnboarding() {
        val service = service<AcpRegistryService>()
        val registry = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<AcpRegistryAgent, Exception>(
                { OpenCodeOnboardingSupport.resolveRegistryAgent(service) },
                MyBundle.message("chat.onboarding.ne0.install.primary.progress"),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.fetch"),
                MyBundle.message("chat.onboarding.ne0.install.primary.button")
            )
            return
        }

        val installed = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<PluginSettingsState.AcpAgentConfig, Exception>(
                { service.installAgent(registry) },
                MyBundle.message("acp.registry.progress.install", registry.name),
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.install"),
                MyBundle.message("chat.onboarding.ne0.install.primary.button")
            )
            return
        }

        val settings = PluginSettingsState.getInstance()
        // This resolves the same registry agent as the OpenCode install, but stores it in its ne0
        // form.
        persistInstalledAcpAgent(OpenCodeOnboardingSupport.asNe0Agent(installed, settings))
    }

    private fun uninstallNe0AgentFromOnboarding() {
        uninstallManagedAgentFromOnboarding(
            progressTitle = MyBundle.message("chat.onboarding.ne0.install.primary.uninstall.progress"),
            failureTitle = MyBundle.message("chat.onboarding.ne0.install.primary.uninstall.button"),
        ) { settings ->
            OpenCodeOnboardingSupport.uninstallNe0Agent(settings)
        }
    }

    private fun uninstallOpenCodeAgentFromOnboarding() {
        uninstallManagedAgentFromOnboarding(
            progressTitle = MyBundle.message("chat.onboarding.opencode.install.primary.uninstall.progress"),
            failureTitle = MyBundle.message("chat.onboarding.opencode.install.primary.uninstall.button"),
        ) { settings ->
            OpenCodeOnboardingSupport.uninstallOpenCodeAgents(settings)
        }
    }

    private fun uninstallManagedAgentFromOnboarding(
        progressTitle: String,
        failureTitle: String,
        uninstall: (PluginSettingsState) -> OpenCodeOnboardingSupport.UninstallResult,
    ) {
        val sessionService = project.service<AcpClientService>()
        // The session is invalidated before uninstalling, and it stays invalidated even if the
        // uninstall fails or is cancelled.
        sessionService.invalidateSession()

        val settings = PluginSettingsState.getInstance()
        val result = try {
            ProgressManager.getInstance().runProcessWithProgressSynchronously<OpenCodeOnboardingSupport.UninstallResult, Exception>(
                {
                    uninstall(settings)
                },
                progressTitle,
                true,
                project
            )
        } catch (ex: Exception) {
            Messages.showErrorDialog(
                project,
                ex.message ?: MyBundle.message("acp.registry.error.uninstall"),
                failureTitle
            )
            return
        }

        // The cached controls are cleared and the selection falls back to "__default__" only when
        // something was actually removed.
        if (result.removed) {
            acpControlsSnapshot = null
            applySelectedChatAgent("__default__")
        }
    }

    private fun configureOpenCodeFromOnboarding(
        provider: OpenCodeCustomProvider,
        cloudRuApiKey: String,
        yandexApiKey: String,
        yandexFolderId: String,
    ): Path {
        val settings = PluginSettingsState.getInstance()
        // Provider settings are stored first, so writeGlobalConfig and
        // updateInstalledOpenCodeAgents see the new keys.
        OpenCodeOnboardingSupport.persistProviderSettings(
            settings,
            provider,
            cloudRuApiKey,
            yandexApiKey,
            yandexFolderId,
        )
        val configPath = OpenCodeOnboardingSupport.writeGlobalConfig(settings, provider)
        OpenCodeOnboardingSupport.updateInstalledOpenCodeAgents(settings)

        val sessionService = project.service<AcpClientService>()
        // The current session and its cached controls are dropped so they are not reused after the
        // provider changes.
        sessionService.invalidateSession()
        acpControlsSnapshot = null

        // If no preferred agent is installed, the current selection is left as is.
        OpenCodeOnboardingSupport.preferredInstalledAgent(settings)?.let { agent ->
            applySelectedChatAgent(agent.id)
        }
        return configPath
    }

    private fun persistInstalledAcpAgent(installed: PluginSettingsState.AcpAgentConfig): PluginSettingsState.AcpAgentConfig {
        val settings = PluginSettingsState.getInstance()
        val enriched = OpenCodeOnboardingSupport.enrichInstalledAgent(installed, settings)
        // The selection uses the id returned by upsertAcpAgent rather than installed.id.
        val persisted = settings.upsertAcpAgent(enriched)
        applySelectedChatAgent(persisted.id)
        return persisted
    }

    private fun appendStreamingAssistant(
        accumulator: StringBuilder,
        assistantBubbleRef: AtomicReference<ChatBubble?>,
        chunk: String
    ) {
        // Empty chunks return early, so they neither stop the thinking indicator nor create an
        // empty assistant bubble.
        if (chunk.isEmpty()) return
        streamingUiManager.stopThinkingIndicator()
        accumulator.append(chunk)
        // The whole accumulated text is read here, before the hop to the UI thread. Each queued
        // update therefore carries everything received so far, and the bubble's text is replaced
        // rather than appended to.
        val text = accumulator.toString()
        SwingUtilities.invokeLater {
            contextStatusBar.updateBudgetIndicator(referencePopupProvider.editorTextField.text, text)
            // Queued runnables run in order on the event dispatch thread. The first one creates
            // the bubble and stores it, and every later one updates that same bubble, so one
            // response never yields two bubbles.
            val bubble = assistantBubbleRef.get()
            if (bubble != null) {
                bubble.updateText(text, true)
            } else {
                val created = appendAssistantBubble(messageContainer, text)
                assistantBubbleRef.set(created)
            }
            scrollToBottom(scroll)
        }
    }

    private fun sendMessageViaKoogChat(
        text: String,
        attachments: List<ChatAttachment>,
    ) {
        val history = currentConversation()
        recordUserTurn(text, attachments)

        val assistantResponse = StringBuilder()
        val assistantBubbleRef = AtomicReference<ChatBubble?>(null)
        val finalReceived = Ref.BooleanRef()
        logDebug("koog chat start text='${truncate(text)}' attachments=${attachments.size}")
        prepareStreamingSession()

        // toList() hands the stream its own copy of the history, so later changes to the
        // conversation do not alter this request.
        val job = koogChatService(project).stream(history.toList()) { event ->
            handleKoogChatStreamEvent(
                controller = this,
                accumulatedText = assistantResponse,
                bubbleRef = assistantBubbleRef,
                finalDelivered = finalReceived,
                event = event,
            )
        }

        attachStreamingJob(job)
    }

    private fun shouldExecuteTool(toolName: String, args: Map<String, String>): Boolean {
        return toolApprovalHandler.shouldExecuteTool(agentMode, toolName, args)
    }

    private fun sendMessageViaKoogSkill(
        skillName: String,
        args: String,
        displayText: String
    ) {
        val registry = SkillRegistry.getInstance(project)
        // The registry is refreshed before the lookup so the name is resolved against the current
        // skill set.
        registry.refresh()
        val skill = registry.get(skillName)
        // An unknown name is reported in the chat and nothing is sent.
        if (skill == null) {
            appendAssistantBubble(messageContainer, "Unknown skill: /$skillName")
            return
        }

        val executor = SkillExecutor.getInstance(project)
        // Skill overrides are set and the model and execution-mode overrides are cleared. This
        // keeps a previously chosen override from leaking into the skill run that
        // sendMessageViaKoogAgent picks up.
        pendingSkillOverrides = executor.buildOverrides(skill)
        pendingModelOverride = null
        pendingExecutionModeOverride = null

        val modifiedText = executor.buildSkillPrompt(skill, args)

        // Send via the normal Koog agent path with the pending skill overrides set
        sendMessageViaKoogAgent(modifiedText, emptyList())
    }

}
