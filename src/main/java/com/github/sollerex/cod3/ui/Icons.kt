package com.github.sollerex.cod3.ui

import com.intellij.openapi.util.IconLoader

/**
 * All fields load together the first time Icons is touched. Paths starting with "/" resolve from
 * the classpath root through this class's loader, not relative to its package.
 */
object Icons {
    val Anthropic = IconLoader.getIcon("/icons/anthropic.svg", Icons::class.java)
    val Code = IconLoader.getIcon("/icons/reactions/code.svg", Icons::class.java)
    val DeepSeek = IconLoader.getIcon("/icons/deepseek.png", Icons::class.java)
    val History = IconLoader.getIcon("/icons/reactions/history.svg", Icons::class.java)
    val Qwen = IconLoader.getIcon("/icons/qwen.png", Icons::class.java)
    val Edit = IconLoader.getIcon("/icons/reactions/pen.svg", Icons::class.java)
    val Google = IconLoader.getIcon("/icons/google.svg", Icons::class.java)
    val OpenRouter = IconLoader.getIcon("/icons/openrouter.svg", Icons::class.java)
    val CloudRu = IconLoader.getIcon("/icons/cloudru.svg", Icons::class.java)
    val GigaChat = IconLoader.getIcon("/icons/gigachat.svg", Icons::class.java)
    val Llama = IconLoader.getIcon("/icons/llama.svg", Icons::class.java)
    val OpenAI = IconLoader.getIcon("/icons/openai_dark.svg", Icons::class.java)
    val OpenCode = IconLoader.getIcon("/icons/acp/registry/opencode.svg", Icons::class.java)
    val Ne0 = IconLoader.getIcon("/icons/acp/registry/ne0.svg", Icons::class.java)
    val MCP = IconLoader.getIcon("/icons/mcp.svg", Icons::class.java)
    val Mention = IconLoader.getIcon("/icons/mention.svg", Icons::class.java)
    val Meta = IconLoader.getIcon("/icons/meta.svg", Icons::class.java)
    val Mistral = IconLoader.getIcon("/icons/mistral.svg", Icons::class.java)
    val Send = IconLoader.getIcon("/icons/reactions/send.svg", Icons::class.java)
    val Sparkle = IconLoader.getIcon("/icons/sparkle.svg", Icons::class.java)
    val Trash = IconLoader.getIcon("/icons/reactions/trash.svg", Icons::class.java)
    val Ollama = IconLoader.getIcon("/icons/ollama.svg", Icons::class.java)


    val ChatList = IconLoader.getIcon("/icons/reactions/chats.svg", Icons::class.java)
    val Clipboard = IconLoader.getIcon("/icons/reactions/clipboard.svg", Icons::class.java)
    val Dislike = IconLoader.getIcon("/icons/reactions/dislike.svg", Icons::class.java)
    val DislikeFill = IconLoader.getIcon("/icons/reactions/dislike_fill.svg", Icons::class.java)
    val Like = IconLoader.getIcon("/icons/reactions/like.svg", Icons::class.java)
    val LikeFill = IconLoader.getIcon("/icons/reactions/like_fill.svg", Icons::class.java)
    val More = IconLoader.getIcon("/icons/reactions/more.svg", Icons::class.java)
    val NewChat = IconLoader.getIcon("/icons/reactions/new_chat.svg", Icons::class.java)
    val OpenInEditor = IconLoader.getIcon("/icons/openNewTab.svg", Icons::class.java)
    val Settings = IconLoader.getIcon("/icons/reactions/settings.svg", Icons::class.java)
    val Web = IconLoader.getIcon("/icons/reactions/global.svg", Icons::class.java)
}
