// Stand-in for the IntelliJ Platform (the host, which can't be had here): RegistryManager with the members Cod3 calls.
package com.intellij.openapi.util.registry

class RegistryManager private constructor() {
    fun `is`(key: String): Boolean = Registry.get(key).asBoolean()
    fun get(key: String): RegistryValue = Registry.get(key)
    fun stringValue(key: String): String = Registry.get(key).asString()
    fun intValue(key: String): Int = Registry.get(key).asInteger()

    companion object {
        private val INSTANCE = RegistryManager()

        @JvmStatic fun getInstance(): RegistryManager = INSTANCE
    }
}
