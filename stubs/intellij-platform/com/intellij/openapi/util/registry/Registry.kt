// Stand-in for the IntelliJ Platform (the host, which can't be had here): Registry with the members Cod3 calls.
// A key's value is, first to last: a value set through setValue (kept in <configDir>/options/registry.json,
// read back at start), a -Dkey=value system property, the defaultValue of the plug-in's <registryKey>.
package com.intellij.openapi.util.registry

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.standin.StandInHost
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

object Registry {
    private val log = Logger.getInstance(Registry::class.java)
    private val values = ConcurrentHashMap<String, RegistryValue>()
    private val defaults = HashMap<String, String>()
    private val descriptions = HashMap<String, String>()
    private val userValues = ConcurrentHashMap<String, String>()
    @Volatile private var loaded = false

    /** Keys of the host's own registry that the plug-in reads (the IDE declares them, not plugin.xml). */
    private val hostDefaults = mapOf("gradle.compatibility.config.url" to "")

    @JvmStatic
    fun get(key: String): RegistryValue {
        ensureLoaded()
        return values.computeIfAbsent(key) { RegistryValue(it) }
    }

    @JvmStatic
    fun `is`(key: String): Boolean = get(key).asBoolean()

    @JvmStatic
    fun `is`(key: String, defaultValue: Boolean): Boolean =
        try { get(key).asBoolean() } catch (e: MissingResourceException) { defaultValue }

    @JvmStatic
    fun stringValue(key: String): String = get(key).asString()

    @JvmStatic
    fun intValue(key: String): Int = get(key).asInteger()

    @JvmStatic
    fun intValue(key: String, defaultValue: Int): Int =
        try { get(key).asInteger() } catch (e: RuntimeException) { defaultValue }

    /** Every key the plug-in declares, with its current value (for a registry page). */
    @JvmStatic
    fun getAll(): List<RegistryValue> {
        ensureLoaded()
        return synchronized(this) { defaults.keys.sorted() }.map { get(it) }
    }

    /** Reads the plug-in's <registryKey> defaults and the stored values (once). */
    @JvmStatic
    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            defaults.putAll(hostDefaults)
            for (ext in StandInHost.plugin.extensions("registryKey")) {
                val key = ext["key"] ?: continue
                defaults[key] = ext["defaultValue"].orEmpty()
                ext["description"]?.let { descriptions[key] = it }
            }
            val file = storeFile()
            if (Files.isRegularFile(file)) {
                try {
                    val obj = JsonParser.parseString(Files.readString(file)).asJsonObject
                    for ((k, v) in obj.entrySet()) if (v.isJsonPrimitive) userValues[k] = v.asString
                } catch (e: Exception) {
                    log.warn("Could not read $file", e)
                }
            }
            loaded = true
        }
    }

    internal fun resolve(key: String): String {
        ensureLoaded()
        userValues[key]?.let { return it }
        System.getProperty(key)?.let { return it }
        synchronized(this) { defaults[key] }?.let { return it }
        throw MissingResourceException("Registry key $key is not defined", "registry", key)
    }

    internal fun descriptionOf(key: String): String? = synchronized(this) { descriptions[key] }

    internal fun isChanged(key: String): Boolean = userValues.containsKey(key)

    internal fun store(key: String, value: String) {
        ensureLoaded()
        userValues[key] = value
        persist()
    }

    internal fun reset(key: String) {
        ensureLoaded()
        userValues.remove(key)
        persist()
    }

    private fun storeFile(): Path = PathManager.getOptionsDir().resolve("registry.json")

    private fun persist() {
        val file = storeFile()
        try {
            Files.createDirectories(file.parent)
            val json = GsonBuilder().setPrettyPrinting().create().toJson(userValues.toSortedMap())
            val tmp = file.resolveSibling("registry.json.tmp")
            Files.writeString(tmp, json)
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            log.warn("Could not write $file", e)
        }
    }
}
