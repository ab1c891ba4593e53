// Stand-in for the IntelliJ Platform (the host, which can't be had here): PluginId with the members Cod3 calls.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) {
    override fun equals(other: Any?): Boolean = other is PluginId && other.idString == idString
    override fun hashCode(): Int = idString.hashCode()
    override fun toString(): String = idString

    companion object {
        @JvmStatic
        fun getId(idString: String): PluginId = PluginId(idString)
    }
}
