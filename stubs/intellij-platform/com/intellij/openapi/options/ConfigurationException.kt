// Stand-in for the IntelliJ Platform (the host, which can't be had here): ConfigurationException, thrown by Configurable.apply when input is invalid.
package com.intellij.openapi.options

/** Thrown by [Configurable.apply]; the Settings dialog shows [message] under [title] and stays open. */
open class ConfigurationException @JvmOverloads constructor(
    message: String?,
    val title: String = "Cannot Save Settings",
) : Exception(message)
