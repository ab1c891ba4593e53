/*
 * Tests the parsing rules with no UI. SlashCommandProcessor gets raw input strings, SkillLoader
 * gets files in a JUnit temp folder, and SubagentLoader gets markdown strings with a path that
 * exists nowhere. Each loader is called directly and its results are compared field by field, so a
 * change in defaults, name forms or tool mapping fails here.
 */
package com.github.sollerex.cod3.toolWindow.chat

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.koog.AgentExecutionMode
import com.github.sollerex.cod3.koog.skills.SkillLoader
import com.github.sollerex.cod3.koog.skills.SkillSource
import com.github.sollerex.cod3.koog.subagents.SubagentLoader
import com.github.sollerex.cod3.koog.subagents.SubagentSource
import com.github.sollerex.cod3.util.SessionExporter
import com.github.sollerex.cod3.util.SlashCommandProcessor
import com.github.sollerex.cod3.util.SlashCommandProcessor.CommandResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/** The rules under jobs 5 and 6: how a slash command is read, and how skill and subagent files are. */
class SlashSkillRulesTest {

    @Test
    fun `slash commands are told from chat text and parsed into results`() {
        val project = TestHost.project
        assertTrue(SlashCommandProcessor.isSlashCommand("/help", project))
        // Spaces around the input are allowed, and "/?" counts as a command.
        assertTrue(SlashCommandProcessor.isSlashCommand("  /? ", project))
        assertTrue(SlashCommandProcessor.isSlashCommand("/review now", project))
        // An unknown word still counts as a command, so it gets an "Unknown command" reply instead
        // of reaching the model.
        assertTrue(SlashCommandProcessor.isSlashCommand("/frobnicate", project))
        // A line that starts with a file path is not taken for a command.
        assertFalse(SlashCommandProcessor.isSlashCommand("/usr/bin/env is missing", project))
        assertFalse(SlashCommandProcessor.isSlashCommand("plain text", project))

        // Plain text passes through untrimmed.
        assertEquals(CommandResult.PassThrough("  hello "), SlashCommandProcessor.process("  hello ", project))
        // The argument text is kept whole, inner spacing included.
        assertEquals(CommandResult.RunCommand("ls  -la"), SlashCommandProcessor.process("/RUN ls  -la", project))
        // Without an argument, /run gives a usage message rather than a RunCommand.
        assertTrue((SlashCommandProcessor.process("/run", project) as CommandResult.Message).text.startsWith("Usage: /run"))
        // A bare /export means markdown. The format word ignores case, and "txt" is accepted for
        // text.
        assertEquals(CommandResult.Export(SessionExporter.Format.MARKDOWN), SlashCommandProcessor.process("/export", project))
        assertEquals(CommandResult.Export(SessionExporter.Format.TEXT), SlashCommandProcessor.process("/export txt", project))
        assertEquals(CommandResult.Export(SessionExporter.Format.JSON), SlashCommandProcessor.process("/export JSON", project))
        assertTrue((SlashCommandProcessor.process("/export pdf", project) as CommandResult.Message).text.startsWith("Unknown format: pdf"))
        // The argument is split on whitespace into one entry per file.
        assertEquals(CommandResult.DropFiles(listOf("A.kt", "B.kt")), SlashCommandProcessor.process("/drop A.kt B.kt", project))
        // With no files in this project's context, a bare /drop only gets a message.
        assertEquals(CommandResult.Message("No files in context to drop."), SlashCommandProcessor.process("/drop", project))
        // A skill command becomes an InvokeSkill with its name in lowercase and the rest kept as
        // arguments.
        assertEquals(CommandResult.InvokeSkill("review", "--focus security"), SlashCommandProcessor.process("/Review --focus security", project))
        assertEquals(
            CommandResult.Message("Unknown command: /nope\nType /help for available commands."),
            SlashCommandProcessor.process("/nope x", project),
        )
        assertEquals(CommandResult.Undo, SlashCommandProcessor.process("/undo", project))
        // Completions match by prefix and come in this order.
        assertEquals(listOf("/drop", "/diff"), SlashCommandProcessor.getCompletions("/d"))
    }

    @Test
    fun `skill files and SKILL md packages are read from their front matter`(@org.junit.jupiter.api.io.TempDir dir: Path) {
        // The file name is lint.yaml and the display name is "Lint", while the key below is
        // "lint".
        Files.writeString(dir.resolve("lint.yaml"), """
            name: Lint
            description: Runs the linter
            system_prompt: Lint the code.
            allowed_tools: [view_file, run_command]
            max_iterations: 7
            manual_only: true
            output_format: markdown
            parameters:
              - {name: path, type: file, required: true}
        """.trimIndent())
        // A file that has only a name is not loaded, so it is missing from the keys.
        Files.writeString(dir.resolve("broken.json"), """{"name": "broken"}""")
        val pkg = Files.createDirectories(dir.resolve("pdf-tools"))
        // allowed-tools uses a different tool naming, which is mapped to the plugin's tool ids
        // below.
        Files.writeString(pkg.resolve("SKILL.md"), "---\nname: pdf-tools\ndescription: Reads PDFs\nallowed-tools: Read Bash(git:*)\n---\nUse scripts/read.py.\n")
        val wrong = Files.createDirectories(dir.resolve("Wrong"))
        // This package has no name and is skipped.
        Files.writeString(wrong.resolve("SKILL.md"), "---\ndescription: Bad name\n---\nBody\n")

        val skills = SkillLoader.loadFromDirectory(dir).associateBy { it.name }
        assertEquals(setOf("lint", "pdf-tools"), skills.keys)
        val lint = skills.getValue("lint")
        assertEquals(listOf("Lint", "Lint the code.", 7, true), listOf(lint.displayName, lint.systemPrompt, lint.maxIterations, lint.manualOnly))
        assertEquals(setOf("view_file", "run_command"), lint.allowedTools)
        assertEquals(listOf("path" to true), lint.parameters.map { it.name to it.required })
        assertEquals(SkillSource.PROJECT, lint.source)

        val pdf = skills.getValue("pdf-tools")
        assertEquals(SkillSource.AGENT_SPEC, pdf.source)
        // Only a lower bound is checked. The mapped set must contain at least these three tools.
        assertTrue(pdf.allowedTools.containsAll(setOf("view_file", "grep_search", "run_command")), pdf.allowedTools.toString())
        // The SKILL.md body is read again when the skill runs, with the skill folder named.
        val prompt = SkillLoader.resolveSystemPrompt(pdf)
        // The body comes first and the folder path is added after it.
        assertTrue(prompt.startsWith("Use scripts/read.py.") && prompt.contains("Skill directory: $pkg"), prompt)
        assertNull(SkillLoader.parseSkillMarkdown("no front matter"))
    }

    @Test
    fun `subagent markdown is read from its front matter`() {
        // The path has a space and capitals but is never read from disk.
        val file = Path.of("/p/.cod3/agents/Code Auditor.md")
        val auditor = SubagentLoader.parseMarkdown(
            "---\nname: Code Auditor!\nmodel: stand-in-coder\ntools: view_file, grep_search\nmax_iterations: 500\n---\nAudit.\n",
            file, SubagentSource.COD3,
        )!!
        // The name is reduced to "code-auditor" while the display name keeps the punctuation. A
        // missing description becomes "Specialized subagent", and the 500 iterations are capped at
        // 200.
        assertEquals(listOf("code-auditor", "Code Auditor!", "Specialized subagent", "Audit.", "stand-in-coder", 200),
            listOf(auditor.name, auditor.displayName, auditor.description, auditor.systemPrompt, auditor.modelId, auditor.maxIterations))
        // A comma-separated tools line is read into a set.
        assertEquals(setOf("view_file", "grep_search"), auditor.allowedTools)
        assertEquals(AgentExecutionMode.PLAN, auditor.defaultExecutionMode())
        // A subagent may not start another subagent.
        assertTrue("invoke_subagent" in auditor.toSkillOverrides().deniedTools)

        // Without a name the file name is used; without tools the subagent gets every tool (AUTO).
        val helper = SubagentLoader.parseMarkdown("---\ndescription: Helps\n---\nHelp.", Path.of("helper.md"), SubagentSource.CURSOR)!!
        assertEquals("helper", helper.name)
        assertEquals(AgentExecutionMode.AUTO, helper.defaultExecutionMode())
        // Front matter with an empty body gives null, just as text with no front matter does.
        assertNull(SubagentLoader.parseMarkdown("---\nname: x\n---\n", file, SubagentSource.COD3))
        assertNull(SubagentLoader.parseMarkdown("Just text", file, SubagentSource.COD3))
    }
}
