/*
 * Exposes the plugin's icons as properties of a single object. Each icon is loaded through
 * IconLoader from a classpath resource, resolved with the Icons class as the anchor. Kotlin
 * initializes all of these properties together the first time the object is accessed. The first
 * block mixes logos for model providers, agents and MCP with action icons such as send, edit and
 * trash. The second block holds chat controls and reaction icons.
 */
package com.github.sollerex.cod3.ui

import com.intellij.openapi.util.IconLoader

object Icons {
    /**
     * Paths begin with a slash, so they resolve from the resource root instead of relative to this
     * package.
     */
    val anthropic = IconLoader.getIcon("/icons/anthropic.svg", Icons::class.java)
    val code = IconLoader.getIcon("/icons/reactions/code.svg", Icons::class.java)
    /**
     * Raster PNGs are used here and for qwen, while the other entries point at SVG files.
     */
    val deepSeek = IconLoader.getIcon("/icons/deepseek.png", Icons::class.java)
    val history = IconLoader.getIcon("/icons/reactions/history.svg", Icons::class.java)
    val qwen = IconLoader.getIcon("/icons/qwen.png", Icons::class.java)
    val edit = IconLoader.getIcon("/icons/reactions/pen.svg", Icons::class.java)
    val google = IconLoader.getIcon("/icons/google.svg", Icons::class.java)
    val openRouter = IconLoader.getIcon("/icons/openrouter.svg", Icons::class.java)
    val cloudRu = IconLoader.getIcon("/icons/cloudru.svg", Icons::class.java)
    val gigaChat = IconLoader.getIcon("/icons/gigachat.svg", Icons::class.java)
    val llama = IconLoader.getIcon("/icons/llama.svg", Icons::class.java)
    val openAI = IconLoader.getIcon("/icons/openai_dark.svg", Icons::class.java)
    val openCode = IconLoader.getIcon("/icons/acp/registry/opencode.svg", Icons::class.java)
    val ne0 = IconLoader.getIcon("/icons/acp/registry/ne0.svg", Icons::class.java)
    val MCP = IconLoader.getIcon("/icons/mcp.svg", Icons::class.java)
    val mention = IconLoader.getIcon("/icons/mention.svg", Icons::class.java)
    val meta = IconLoader.getIcon("/icons/meta.svg", Icons::class.java)
    val mistral = IconLoader.getIcon("/icons/mistral.svg", Icons::class.java)
    val send = IconLoader.getIcon("/icons/reactions/send.svg", Icons::class.java)
    val sparkle = IconLoader.getIcon("/icons/sparkle.svg", Icons::class.java)
    val trash = IconLoader.getIcon("/icons/reactions/trash.svg", Icons::class.java)
    val ollama = IconLoader.getIcon("/icons/ollama.svg", Icons::class.java)


    val chatList = IconLoader.getIcon("/icons/reactions/chats.svg", Icons::class.java)
    val clipboard = IconLoader.getIcon("/icons/reactions/clipboard.svg", Icons::class.java)
    val dislike = IconLoader.getIcon("/icons/reactions/dislike.svg", Icons::class.java)
    /**
     * Filled counterpart of the dislike outline above; likeFill pairs with like in the same way.
     */
    val dislikeFill = IconLoader.getIcon("/icons/reactions/dislike_fill.svg", Icons::class.java)
    val like = IconLoader.getIcon("/icons/reactions/like.svg", Icons::class.java)
    val likeFill = IconLoader.getIcon("/icons/reactions/like_fill.svg", Icons::class.java)
    val more = IconLoader.getIcon("/icons/reactions/more.svg", Icons::class.java)
    val newChat = IconLoader.getIcon("/icons/reactions/new_chat.svg", Icons::class.java)
    /**
     * Loaded from the icons root rather than the reactions folder used by its neighbours.
     */
    val openInEditor = IconLoader.getIcon("/icons/openNewTab.svg", Icons::class.java)
    val settings = IconLoader.getIcon("/icons/reactions/settings.svg", Icons::class.java)
    val web = IconLoader.getIcon("/icons/reactions/global.svg", Icons::class.java)
}
