package com.github.sollerex.cod3.settings

import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.SwingUtilities

/** Small Swing helpers for the settings tests: run on the event thread, wait, find components. */
internal fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

internal fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        if (onEdt(condition)) return
        Thread.sleep(100)
    }
    throw AssertionError("Timed out waiting for $what")
}

/** Every component under this one (itself included), depth first, in the order they were added. */
internal inline fun <reified T : Component> Component.descendants(): List<T> = allComponents().filterIsInstance<T>()

internal fun Component.allComponents(): List<Component> =
    listOf(this) + ((this as? Container)?.components?.flatMap { it.allComponents() } ?: emptyList())

internal fun Component.button(text: String): AbstractButton = descendants<AbstractButton>().first { it.text == text }
