package com.github.sollerex.cod3.settings

import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton

// Small Swing helpers for the settings tests: find components.

/** Every component under this one (itself included), depth first, in the order they were added. */
internal inline fun <reified T : Component> Component.descendants(): List<T> = allComponents().filterIsInstance<T>()

internal fun Component.allComponents(): List<Component> =
    listOf(this) + ((this as? Container)?.components?.flatMap { it.allComponents() } ?: emptyList())

internal fun Component.button(text: String): AbstractButton = descendants<AbstractButton>().first { it.text == text }
