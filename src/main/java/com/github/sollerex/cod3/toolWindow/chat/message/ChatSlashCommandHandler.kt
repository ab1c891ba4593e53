/*
 * Carries out the action chosen for a typed slash command, with one branch per `CommandResult`
 * variant in `handle`. Local commands draw their reply directly as chat bubbles and then scroll
 * the view to the end. Attachment edits go through the callbacks passed in, and undo and diff read
 * the project-level `AgentChangeTracker` for this chat's index. Export writes the conversation to
 * a file under the project directory. Agent-backed commands end by calling one of the three send
 * callbacks.
 */
package com.github.sollerex.cod3.toolWindow.chat.message

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.appendUserBubble
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.util.SessionExporter
import com.github.sollerex.cod3.util.SlashCommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import javax.swing.JScrollPane

/**
 * Executes the action of a resolved [SlashCommandProcessor.CommandResult]. Receives its dependencies in the
 * constructor and delegates back via function references for anything that still needs UI or agent execution
 * (agent-backed commands re-enter the normal Koog send flow with a synthetic prompt instead of calling the
 * agent directly).
 */
class ChatSlashCommandHandler(
    private val project: Project,
    private val chatIndex: Int,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val currentConversation: () -> MutableList<ChatMessage>,
    private val currentWorkflows: () -> List<AgentWorkflowHistory>,
    private val selectedModelId: () -> String,
    private val currentAgentModeName: () -> String,
    private val addReferenceAttachment: (title: String, content: String, path: String?) -> Unit,
    private val clearReferenceAttachments: () -> Unit,
    private val currentReferenceAttachments: () -> List<ChatAttachment>,
    private val showOnboardingIfNeeded: () -> Unit,
    private val sendMessageViaKoogAgent: (display: String, attachments: List<ChatAttachment>) -> Unit,
    private val sendMessageViaKoogSkill: (skillName: String, args: String, display: String) -> Unit,
    private val sendMessageViaKoogSubagent: (subagentName: String, task: String) -> Unit,
) {

    /**
     * @param originalCommand The slash command text as typed (e.g. `/help foo`), shown as the
     *   user bubble for local commands.
     */
    fun handle(result: SlashCommandProcessor.CommandResult, originalCommand: String) {
        // `PassThrough` does nothing here. Every other branch either draws bubbles itself or hands
        // off to a send callback.
        when (result) {
            is SlashCommandProcessor.CommandResult.PassThrough -> Unit

            is SlashCommandProcessor.CommandResult.Message -> {
                // The typed command is echoed as the user's bubble with no attachments, and the
                // processor's text is shown as the reply.
                appendUserBubble(messageContainer, originalCommand, emptyList(), project)
                appendAssistantBubble(messageContainer, result.text)
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.AddFiles -> {
                // Files are attached one at a time, in order. The reply lists their titles joined
                // by ", ", so "A.kt" and "B.kt" become "A.kt, B.kt". An empty list still produces
                // a reply, with an empty name list.
                result.files.forEach { addReferenceAttachment(it.title, it.content, it.path) }
                val names = result.files.joinToString(", ") { it.title }
                appendAssistantBubble(messageContainer, MyBundle.message("chat.slash.addFiles.result", names))
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.DropFiles -> {
                // Only the attachments a pattern names (by path, title or file name) go; the
                // others are put back. A bare /drop names every attached path.
                val current = currentReferenceAttachments()
                // Matching is exact and case-sensitive against the navigation path, the title, or
                // the last path segment. For example, the pattern "Foo.kt" drops an attachment
                // whose path is "src/Foo.kt". An attachment with no path can only match by title.
                val dropped = current.filter { a ->
                    result.patterns.any { p ->
                        p == a.navigationPath || p == a.title || p == a.navigationPath?.let { java.io.File(it).name }
                    }
                }
                // The attachment list is rebuilt rather than edited: it is cleared, then the
                // survivors are re-added with their navigation path as the path. Any kept
                // attachment equal to a dropped one is also left out.
                clearReferenceAttachments()
                current.filterNot { it in dropped }.forEach { addReferenceAttachment(it.title, it.content, it.navigationPath) }
                // With 3 attachments and 1 match, the "some" message names the dropped title. With
                // 0 matches, the patterns are echoed, space-separated. Because the empty check
                // comes first, an empty attachment list always gives "noMatch".
                val text = when {
                    dropped.isEmpty() -> MyBundle.message("chat.slash.dropFiles.noMatch", result.patterns.joinToString(" "))
                    dropped.size == current.size -> MyBundle.message("chat.slash.dropFiles.result")
                    else -> MyBundle.message("chat.slash.dropFiles.some", dropped.joinToString(", ") { it.title })
                }
                appendAssistantBubble(messageContainer, text)
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.Undo -> {
                val tracker = project.service<AgentChangeTracker>()
                // The undo is scoped to this chat's index. Each of the three outcomes draws
                // exactly one bubble, and the scroll after the `when` runs for all of them.
                when (val undoResult = tracker.undoLast(chatIndex)) {
                    is AgentChangeTracker.UndoResult.Completed -> {
                        appendAssistantBubble(
                            messageContainer,
                            MyBundle.message(
                                "chat.slash.undo.completed",
                                undoResult.stats.files,
                                undoResult.stats.removed,
                                undoResult.stats.added,
                            )
                        )
                    }

                    is AgentChangeTracker.UndoResult.NothingToUndo -> {
                        appendAssistantBubble(messageContainer, MyBundle.message("chat.slash.undo.noChanges"))
                    }

                    is AgentChangeTracker.UndoResult.Failed -> {
                        appendAssistantBubble(
                            messageContainer,
                            MyBundle.message("chat.slash.undo.failed", undoResult.reason)
                        )
                    }
                }
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.Clear -> {
                // Clearing the supplied list empties the conversation it refers to. `revalidate`
                // and `repaint` are needed after `removeAll` so Swing lays out and redraws the
                // now-empty container. Unlike the other local commands, this branch does not
                // scroll.
                currentConversation().clear()
                messageContainer.removeAll()
                messageContainer.revalidate()
                messageContainer.repaint()
                showOnboardingIfNeeded()
            }

            is SlashCommandProcessor.CommandResult.Diff -> {
                val tracker = project.service<AgentChangeTracker>()
                // Only changes recorded for this chat index are read. An empty list short-circuits
                // to a single "no changes" bubble.
                val changes = tracker.latestChanges(chatIndex)
                if (changes.isEmpty()) {
                    appendAssistantBubble(messageContainer, MyBundle.message("chat.slash.diff.noChanges"))
                } else {
                    val diffText = buildString {
                        appendLine(MyBundle.message("chat.slash.diff.header", changes.size))
                        // The header counts every change, but only the last five are listed. With
                        // 8 changes, the header says 8 and five sections follow.
                        changes.takeLast(5).forEach { change ->
                            appendLine()
                            appendLine("### ${change.path}")
                            appendLine("```diff")
                            // A null `before` marks a new file. Each side is cut to its first 200
                            // characters and always ends in "...", so this is a preview in a diff
                            // fence, not a computed diff.
                            val before = change.before?.take(200) ?: MyBundle.message("chat.slash.diff.newFile")
                            appendLine("- $before...")
                            appendLine("+ ${change.after.take(200)}...")
                            appendLine("```")
                        }
                    }
                    appendAssistantBubble(messageContainer, diffText)
                }
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.Export -> {
                // The same metadata feeds both the exported text and the generated filename. The
                // title carries the chat index.
                val metadata = SessionExporter.SessionMetadata(
                    title = MyBundle.message("chat.slash.export.sessionTitle", chatIndex),
                    modelId = selectedModelId(),
                    agentMode = currentAgentModeName(),
                    projectName = project.name,
                )
                // `toList()` hands the exporter snapshots, so later changes to the live
                // conversation or workflows don't affect this export.
                val content = SessionExporter.export(
                    messages = currentConversation().toList(),
                    workflows = currentWorkflows().toList(),
                    metadata = metadata,
                    format = result.format,
                )
                val filename = SessionExporter.generateFilename(metadata, result.format)
                // With no project base path, the export directory is resolved relative to the
                // process's working directory.
                val basePath = project.basePath ?: "."
                val exportDir = java.io.File(basePath, ".cod3-exports")
                exportDir.mkdirs()
                val outFile = java.io.File(exportDir, filename)
                // `writeText` writes UTF-8 and replaces any existing file of the same name.
                outFile.writeText(content)
                // `content.length` counts characters, not bytes, and the format name is shown in
                // lower case.
                appendAssistantBubble(
                    messageContainer,
                    MyBundle.message(
                        "chat.slash.export.success",
                        outFile.absolutePath,
                        result.format.name.lowercase(),
                        content.length,
                    )
                )
                scrollToBottom(scroll)
            }

            is SlashCommandProcessor.CommandResult.RunCommand -> {
                // The user sees the short `/run` form, while the agent receives a wrapped prompt.
                // For example, "ls -la" becomes "...output: `ls -la`".
                appendUserBubble(messageContainer, "/run ${result.command}", emptyList(), project)
                val runPrompt = "Execute this shell command and show the output: `${result.command}`"
                sendMessageViaKoogAgent(runPrompt, emptyList())
            }

            is SlashCommandProcessor.CommandResult.InvokeSkill -> {
                // `trim` drops the trailing space when there are no arguments, so skill "review"
                // with "" displays as "/review".
                val display = "/${result.skillName} ${result.args}".trim()
                sendMessageViaKoogSkill(result.skillName, result.args, display)
            }

            is SlashCommandProcessor.CommandResult.InvokeSubagent -> {
                // Only the subagent name and task are passed on; no display text or user bubble is
                // built here.
                sendMessageViaKoogSubagent(result.subagentName, result.task)
            }
        }
    }

}
