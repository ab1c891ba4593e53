// Stand-in for the IntelliJ Platform (the host, which can't be had here): ConfigurableProvider with the members Cod3 calls.
package com.intellij.openapi.options

/** Makes a Settings page on demand; a provider that can't create one contributes no page. */
abstract class ConfigurableProvider {
    abstract fun createConfigurable(): Configurable?

    open fun canCreateConfigurable(): Boolean = true
}
