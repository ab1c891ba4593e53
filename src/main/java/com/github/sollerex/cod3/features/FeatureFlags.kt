/*
 * Reads boolean feature switches from the IntelliJ registry each time an accessor is called, so
 * nothing is cached here. Every accessor goes through registryFlag and passes false as the
 * default. Some switches combine several registry keys with a logical or.
 */
package com.github.sollerex.cod3.features

import com.intellij.openapi.util.registry.RegistryManager

object FeatureFlags {
    /**
     * Any Throwable from the registry lookup, such as an unregistered key, yields the default
     * instead of propagating.
     */
    private fun registryFlag(key: String, default: Boolean): Boolean {
        return try {
            RegistryManager.getInstance().`is`(key)
        } catch (_: Throwable) {
            default
        }
    }

    fun devModeEnabled(): Boolean = registryFlag("cod3.dev.mode", false)
    fun ne0ModeEnabled(): Boolean = registryFlag("cod3.ne0.mode", false)
    fun ne0DeviceAuthEnabled(): Boolean = registryFlag("cod3.ne0.device.auth", false)
    fun debugFilesChangedUiEnabled(): Boolean = registryFlag("cod3.debug.ui.files.changed", false)
    fun debugQueueUiEnabled(): Boolean =
        registryFlag("cod3.debug.ui.queues", false) || registryFlag("cod3.debug.ui.queue", false)
    fun debugChecklistUiEnabled(): Boolean = registryFlag("cod3.debug.ui.checklists", false)
    /**
     * ne0 mode implies simplified onboarding; either onboarding key also enables it.
     */
    fun simplifiedChatOnboardingEnabled(): Boolean =
        ne0ModeEnabled() || registryFlag("cod3.chat.onboarding.simplified", false) ||
            registryFlag("cod3.chat.onboarding.opencode", false)
    fun chatExecutionTargetMenuEnabled(): Boolean = registryFlag("cod3.chat.execution.target.menu", false)
}
