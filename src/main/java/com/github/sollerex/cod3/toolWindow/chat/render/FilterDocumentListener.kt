/*
 * Reacts to every edit of the filter text field by calling buildListPanelRender with the field's
 * current text, the same content panel, the parsed list and the renderer.
 */
package com.github.sollerex.cod3.toolWindow.chat.render

import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

internal class FilterDocumentListener(
    private val filterField: JBTextField,
    private val content: JBPanel<*>,
    private val parsed: ToolRenderer.ParsedList,
    private val toolRenderer: ToolRenderer
) : DocumentListener {
    /**
     * Reads filterField.text rather than the event, so each call sees the full text after the
     * insertion, removal or attribute change.
     */
    override fun insertUpdate(e: DocumentEvent?) {
        buildListPanelRender(content, parsed, toolRenderer, filterField.text)
    }

    override fun removeUpdate(e: DocumentEvent?) {
        buildListPanelRender(content, parsed, toolRenderer, filterField.text)
    }

    override fun changedUpdate(e: DocumentEvent?) {
        buildListPanelRender(content, parsed, toolRenderer, filterField.text)
    }
}
