// Stand-in for the IntelliJ Platform (the host, which can't be had here): RegistryValue with the members Cod3 calls.
// Reading a key that neither plugin.xml (<registryKey>) nor a -D system property defines throws
// MissingResourceException, as the IDE does for an unknown key.
package com.intellij.openapi.util.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class RegistryValue internal constructor(val key: String) {
    private val listeners = CopyOnWriteArrayList<RegistryValueListener>()

    fun asString(): String = Registry.resolve(key)

    fun asBoolean(): Boolean = asString().trim().toBoolean()

    fun asInteger(): Int = asString().trim().toInt()

    fun asDouble(): Double = asString().trim().toDouble()

    val isBoolean: Boolean get() = runCatching { asString().trim().lowercase() in setOf("true", "false") }.getOrDefault(false)

    val description: String get() = Registry.descriptionOf(key).orEmpty()

    val isChangedFromDefault: Boolean get() = Registry.isChanged(key)

    /** Changes the value, tells the listeners and persists it in <configDir>/options/registry.json. */
    fun setValue(value: String) {
        for (l in listeners) l.beforeValueChanged(this)
        Registry.store(key, value)
        for (l in listeners) l.afterValueChanged(this)
    }

    fun setValue(value: Boolean) = setValue(value.toString())

    fun setValue(value: Int) = setValue(value.toString())

    /** Drops a value set before, so the plugin.xml default (or -D value) applies again. */
    fun resetToDefault() {
        for (l in listeners) l.beforeValueChanged(this)
        Registry.reset(key)
        for (l in listeners) l.afterValueChanged(this)
    }

    fun addListener(listener: RegistryValueListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
    }

    override fun toString(): String = "$key=" + runCatching { asString() }.getOrElse { "<undefined>" }
}
