// Stand-in for the IntelliJ Platform (the host, which can't be had here): reads the plug-in's
// META-INF/plugin.xml (javax.xml DOM) into a PluginDescriptor.
package com.intellij.standin

import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Unlike the IDE, which also merges the files named by <depends config-file> and xi:include, only
 * the elements written directly in the one plugin.xml found on the class path are read.
 */
object PluginXmlReader {
    const val RESOURCE = "META-INF/plugin.xml"

    fun readFromClassPath(): PluginDescriptor {
        val loader = PluginXmlReader::class.java.classLoader
        val stream = loader.getResourceAsStream(RESOURCE)
            ?: return PluginDescriptor("", "", null, emptyList(), emptyList())
        return stream.use { read(it) }
    }

    fun read(input: InputStream): PluginDescriptor {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val root = factory.newDocumentBuilder().parse(input).documentElement
        val id = root.child("id")?.textContent?.trim().orEmpty()
        val name = root.child("name")?.textContent?.trim().orEmpty()
        val bundle = root.child("resource-bundle")?.textContent?.trim()?.takeIf { it.isNotEmpty() }
        val version = root.child("version")?.textContent?.trim()
        val vendor = root.child("vendor")?.textContent?.trim()

        val extensions = mutableListOf<Extension>()
        for (ext in root.children("extensions")) {
            val ns = ext.getAttribute("defaultExtensionNs").ifBlank { "com.intellij" }
            for (e in ext.elements()) {
                // Extensions of other name spaces keep their qualified tag, e.g. "org.foo.bar".
                val tag = if (ns == "com.intellij") e.tagName else "$ns.${e.tagName}"
                extensions += Extension(tag, e.attributeMap())
            }
        }

        val actions = mutableListOf<ActionDecl>()
        for (block in root.children("actions")) {
            for (e in block.elements()) readAction(e)?.let { actions += it }
        }
        return PluginDescriptor(id.ifEmpty { name }, name.ifEmpty { id }, bundle, extensions, actions, version, vendor)
    }

    private fun readAction(e: Element): ActionDecl? {
        val attrs = e.attributeMap()
        // Each <add-to-group> keeps only its group-id and anchor word; relative-to-action, which
        // the IDE needs for the before and after anchors, is not read.
        val addTo = e.children("add-to-group")
        // Only first-keystroke is kept; the second-keystroke and keymap attributes the IDE reads
        // are dropped.
        val shortcuts = e.children("keyboard-shortcut").mapNotNull { it.getAttribute("first-keystroke").ifBlank { null } }
        return when (e.tagName) {
            "action" -> ActionDecl(
                id = attrs["id"] ?: attrs["class"].orEmpty(),
                className = attrs["class"],
                text = attrs["text"],
                description = attrs["description"],
                isGroup = false,
                popup = false,
                children = emptyList(),
                addToGroups = addTo.map { it.getAttribute("group-id") },
                attributes = attrs,
                addToGroupAnchors = addTo.map { it.getAttribute("anchor").ifBlank { "last" } },
                keyboardShortcuts = shortcuts,
            )
            "group" -> ActionDecl(
                id = attrs["id"] ?: attrs["class"].orEmpty(),
                className = attrs["class"],
                text = attrs["text"],
                description = attrs["description"],
                isGroup = true,
                popup = attrs["popup"]?.toBoolean() ?: false,
                children = e.elements().mapNotNull { readAction(it) },
                addToGroups = addTo.map { it.getAttribute("group-id") },
                attributes = attrs,
                addToGroupAnchors = addTo.map { it.getAttribute("anchor").ifBlank { "last" } },
                keyboardShortcuts = shortcuts,
            )
            "separator" -> ActionDecl("", null, null, null, false, false, emptyList(), emptyList(), attrs)
            "reference" -> ActionDecl(
                attrs["ref"] ?: attrs["id"].orEmpty(), null, null, null, false, false, emptyList(),
                addTo.map { it.getAttribute("group-id") }, attrs,
                addTo.map { it.getAttribute("anchor").ifBlank { "last" } },
            )
            else -> null
        }
    }

    private fun Element.elements(): List<Element> {
        val out = mutableListOf<Element>()
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            if (n.nodeType == Node.ELEMENT_NODE) out += n as Element
        }
        return out
    }

    private fun Element.children(tag: String): List<Element> = elements().filter { it.tagName == tag }
    private fun Element.child(tag: String): Element? = elements().firstOrNull { it.tagName == tag }

    private fun Element.attributeMap(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (i in 0 until attributes.length) {
            val a = attributes.item(i)
            map[a.nodeName] = a.nodeValue
        }
        return map
    }
}
