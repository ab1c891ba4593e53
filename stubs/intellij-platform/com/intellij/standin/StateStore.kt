// Stand-in for the IntelliJ Platform (the host, which can't be had here): state persistence for PersistentStateComponent.
// States are Gson JSON in <configDir>/options/<@Storage file> (project level:
// <configDir>/projects/<project locationHash>/<file>, so the project folder itself is left untouched),
// one member per @State name, so components sharing a file keep each other's state.
package com.intellij.standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object StateStore {
    private val log = Logger.getInstance(StateStore::class.java)
    private val lock = Any()
    val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /** Where the component's state lives, or null for a component without @State. */
    fun fileOf(component: PersistentStateComponent<*>, project: Project?): Path? {
        val state = component.javaClass.getAnnotation(State::class.java) ?: return null
        val raw = state.storages.firstOrNull()?.value?.takeIf { it.isNotBlank() } ?: "other.xml"
        val fileName = if (raw.startsWith("$")) "workspace.xml" else raw
        return if (project == null) {
            PathManager.getOptionsDir().resolve(fileName)
        } else {
            PathManager.getConfigDir().resolve("projects").resolve(project.locationHash).resolve(fileName)
        }
    }

    private fun nameOf(component: PersistentStateComponent<*>): String =
        component.javaClass.getAnnotation(State::class.java)?.name?.takeIf { it.isNotBlank() } ?: component.javaClass.name

    /** Loads the saved state into [component] (loadState), or calls noStateLoaded; then initializeComponent. */
    fun load(component: PersistentStateComponent<*>, project: Project?) {
        @Suppress("UNCHECKED_CAST")
        val c = component as PersistentStateComponent<Any>
        val file = fileOf(component, project)
        var loaded = false
        if (file != null && Files.isRegularFile(file)) {
            try {
                val root = synchronized(lock) { JsonParser.parseString(Files.readString(file)) }
                val element = if (root.isJsonObject) root.asJsonObject.get(nameOf(component)) else null
                if (element != null && !element.isJsonNull) {
                    val type = stateType(component)
                    val state: Any? = gson.fromJson(element, type)
                    if (state != null) {
                        c.loadState(state)
                        loaded = true
                    }
                }
            } catch (e: Exception) {
                log.warn("Could not read state of ${component.javaClass.name} from $file", e)
            }
        }
        if (!loaded) c.noStateLoaded()
        c.initializeComponent()
    }

    fun save(component: PersistentStateComponent<*>, project: Project?) {
        val file = fileOf(component, project) ?: return
        val state = component.getState() ?: return
        val element = gson.toJsonTree(state, stateType(component))
        synchronized(lock) {
            val root = if (Files.isRegularFile(file)) {
                runCatching { JsonParser.parseString(Files.readString(file)).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
            } else null
            val obj = root ?: JsonObject()
            obj.add(nameOf(component), element)
            Files.createDirectories(file.parent)
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, gson.toJson(obj))
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** The T of PersistentStateComponent<T>, from the class hierarchy or else from the current state. */
    private fun stateType(component: PersistentStateComponent<*>): Type {
        var cls: Class<*>? = component.javaClass
        while (cls != null && cls != Any::class.java) {
            for (itf in cls.genericInterfaces) {
                if (itf is ParameterizedType && itf.rawType == PersistentStateComponent::class.java) {
                    val arg = itf.actualTypeArguments[0]
                    if (arg is Class<*> || arg is ParameterizedType) return arg
                }
            }
            cls = cls.superclass
        }
        return component.getState()?.javaClass ?: Any::class.java
    }
}
