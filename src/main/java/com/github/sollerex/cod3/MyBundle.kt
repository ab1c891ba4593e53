package com.github.sollerex.cod3

import org.jetbrains.annotations.NonNls
import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

@NonNls
private const val BUNDLE = "messages.MyBundle"

object MyBundle {
    /**
     * Loaded once, on first use. A missing bundle leaves this null, and every lookup then returns
     * its key.
     */
    private val bundle: ResourceBundle? by lazy {
        try {
            ResourceBundle.getBundle(BUNDLE)
        } catch (_: MissingResourceException) {
            null
        }
    }

    /**
     * A missing key returns the key itself. The text goes through MessageFormat only when
     * parameters are passed and it has a placeholder, so plain texts are returned unchanged.
     */
    @JvmStatic
    fun message(key: String, vararg params: Any): String {
        val value = try {
            bundle?.getString(key)
        } catch (_: MissingResourceException) {
            null
        } ?: return key
        if (params.isEmpty() || !value.contains('{')) return value
        return MessageFormat(value).format(params)
    }
}
