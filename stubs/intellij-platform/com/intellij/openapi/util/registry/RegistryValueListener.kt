// Stand-in for the IntelliJ Platform (the host, which can't be had here): RegistryValueListener with the members Cod3 calls.
package com.intellij.openapi.util.registry

interface RegistryValueListener {
    fun beforeValueChanged(value: RegistryValue) {}
    fun afterValueChanged(value: RegistryValue) {}
}
