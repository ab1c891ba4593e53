// Stand-in for the IntelliJ Platform (the host, which can't be had here): Presentation with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.Icon

/**
 * How an action looks in one place: text, description, icon, enabled and visible flags and client
 * properties. Every change is reported to the property change listeners (the buttons and menu items
 * showing it listen there).
 */
class Presentation(text: String? = null) {
    private val changes = PropertyChangeSupport(this)
    private val clientProperties = LinkedHashMap<Key<*>, Any?>()

    var text: String? = text
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange(PROP_TEXT, old, value)
        }

    var description: String? = null
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange(PROP_DESCRIPTION, old, value)
        }

    var icon: Icon? = null
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange(PROP_ICON, old, value)
        }

    var isEnabled: Boolean = true
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange(PROP_ENABLED, old, value)
        }

    var isVisible: Boolean = true
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange(PROP_VISIBLE, old, value)
        }

    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }

    fun <T> putClientProperty(key: Key<T>, value: T?) {
        val old = synchronized(clientProperties) {
            if (value == null) clientProperties.remove(key) else clientProperties.put(key, value)
        }
        changes.firePropertyChange(key.toString(), old, value)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getClientProperty(key: Key<T>): T? = synchronized(clientProperties) { clientProperties[key] as T? }

    fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

    fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)

    /** Sets this presentation's values to the other's (listeners hear each change). */
    fun copyFrom(other: Presentation) {
        text = other.text
        description = other.description
        icon = other.icon
        isEnabled = other.isEnabled
        isVisible = other.isVisible
        val props = synchronized(other.clientProperties) { other.clientProperties.toMap() }
        @Suppress("UNCHECKED_CAST")
        props.forEach { (k, v) -> putClientProperty(k as Key<Any?>, v) }
    }

    fun clone(): Presentation = Presentation().also { it.copyFrom(this) }

    override fun toString(): String = "Presentation(text=$text, enabled=$isEnabled, visible=$isVisible)"

    companion object {
        const val PROP_TEXT: String = "text"
        const val PROP_DESCRIPTION: String = "description"
        const val PROP_ICON: String = "icon"
        const val PROP_ENABLED: String = "enabled"
        const val PROP_VISIBLE: String = "visible"
    }
}
