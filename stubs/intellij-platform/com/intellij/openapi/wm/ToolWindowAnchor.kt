// Stand-in for the IntelliJ Platform (the host, which can't be had here): ToolWindowAnchor, the side a tool window sits on.
package com.intellij.openapi.wm

/** The side of the IDE window a tool window sits on (plugin.xml's anchor attribute). */
class ToolWindowAnchor private constructor(private val text: String) {
    override fun toString(): String = text

    companion object {
        @JvmField val TOP = ToolWindowAnchor("top")
        @JvmField val LEFT = ToolWindowAnchor("left")
        @JvmField val BOTTOM = ToolWindowAnchor("bottom")
        @JvmField val RIGHT = ToolWindowAnchor("right")

        /** The anchor named [text] ("left", "right", "bottom", "top"); anything else is RIGHT. */
        @JvmStatic
        fun fromText(text: String?): ToolWindowAnchor =
            listOf(TOP, LEFT, BOTTOM, RIGHT).firstOrNull { it.text.equals(text?.trim(), ignoreCase = true) } ?: RIGHT
    }
}
