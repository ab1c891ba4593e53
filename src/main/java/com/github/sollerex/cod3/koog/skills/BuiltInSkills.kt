/*
 * Defines a fixed catalog of six skill definitions, each pairing a system prompt with a tool
 * allow-list, an iteration cap and a manual-only flag. Two shared tool sets are built first: a
 * read-only base set and a git set that extends it. The skills reference those sets, so the sets
 * must stay declared above them, because object properties initialize top to bottom. Callers reach
 * the catalog through all(), which lists the six in a fixed order, or through byName(), which
 * searches that list.
 */
package com.github.sollerex.cod3.koog.skills

/**
 * Hardcoded built-in skill definitions shipped with the plugin.
 */
object BuiltInSkills {

    /**
     * Base allow-list shared by EXPLAIN and PLAN, and extended by GIT_TOOLS and REVIEW. It has no
     * file-writing tools.
     */
    private val READ_ONLY_TOOLS = setOf(
        "view_file", "view_many_files", "list_directory", "find",
        "grep_search", "codebase_search", "search_documents", "repo_map",
        "thinking", "ask_user", "web_search", "read_diagnostics",
        "todo_write", "todo_read",
    )

    /**
     * Set union, so any name present in both sets appears once. It adds git, git_commit,
     * diff_preview and run_command to the read-only base set.
     */
    private val GIT_TOOLS = READ_ONLY_TOOLS + setOf(
        "git", "git_commit", "diff_preview", "run_command",
    )

    /**
     * Gets the widest allow-list, GIT_TOOLS, because the prompt both inspects the repository and
     * commits. It is manual-only, so the user must invoke it.
     */
    val COMMIT = SkillDefinition(
        name = "commit",
        displayName = "Commit",
        description = "Analyze changes and create a well-crafted git commit",
        systemPrompt = """You are a git commit assistant. Your task:
1. Run `git status` and `git diff HEAD` to understand all changes.
2. Summarize the changes concisely.
3. Draft a conventional-commit message (type: feat/fix/refactor/docs/test/chore).
4. Prefer "why" over "what" in the message body.
5. Ask the user to confirm, then run `git_commit`.
6. After commit, run `git status` to confirm success.

Do NOT push unless explicitly asked.""",
        allowedTools = GIT_TOOLS,
        maxIterations = 10,
        manualOnly = true,
        tags = setOf("git", "workflow"),
    )

    /**
     * Adds only git and diff_preview to the read-only set. Unlike GIT_TOOLS, it leaves out
     * git_commit and run_command, which matches the prompt's ban on modifying files.
     */
    val REVIEW = SkillDefinition(
        name = "review",
        displayName = "Code Review",
        description = "Review code changes and provide actionable feedback",
        systemPrompt = """You are a senior code reviewer. Your task:
1. Run `git diff HEAD` (or `git diff main...HEAD` if on a branch) to see changes.
2. Read each modified file for full context.
3. Provide a structured review:
   - **Summary**: One-line description of what changed.
   - **Strengths**: What's done well.
   - **Issues**: Bugs, logic errors, security concerns, performance issues.
   - **Suggestions**: Improvements, style, naming, test coverage.
   - **Verdict**: APPROVE / REQUEST_CHANGES / COMMENT
4. Be specific — reference file names and line numbers.
5. Do NOT modify any files. This is a read-only review.""",
        allowedTools = READ_ONLY_TOOLS + setOf("git", "diff_preview"),
        maxIterations = 15,
        manualOnly = true,
        tags = setOf("review", "quality"),
    )

    /**
     * Uses the same tool set as PLAN, but it is the only read-only skill with manualOnly set to
     * false.
     */
    val EXPLAIN = SkillDefinition(
        name = "explain",
        displayName = "Explain Code",
        description = "Explain how code works, its architecture and dependencies",
        systemPrompt = """You are a code explainer. Your task:
1. Read the requested file(s) or the currently open file.
2. Use repo_map, grep_search, and codebase_search to understand context.
3. Provide a clear explanation:
   - **Purpose**: What does this code do?
   - **Key Components**: Classes, functions, data flow.
   - **Dependencies**: What it imports/uses, what depends on it.
   - **How it works**: Step-by-step logic for complex sections.
4. Keep explanations concise and use bullet points.
5. Do NOT modify any files. This is read-only.""",
        allowedTools = READ_ONLY_TOOLS,
        maxIterations = 15,
        manualOnly = false,  // can be called programmatically
        tags = setOf("explanation", "documentation"),
    )

    /**
     * Omits allowedTools, so it keeps the empty default, which SkillDefinition marks as allowing
     * all tools. This is needed because the prompt calls write_file and edit_file and runs the
     * test suite. Its maxIterations of 25 equals DEFAULT_MAX_ITERATIONS, so stating it explicitly
     * changes nothing.
     */
    val TEST = SkillDefinition(
        name = "test",
        displayName = "Generate Tests",
        description = "Generate or run tests for specified code",
        systemPrompt = """You are a test engineer. Your task:
1. Read the target file(s) to understand what needs testing.
2. Find existing test patterns in the project (grep for @Test, test frameworks).
3. Generate tests that:
   - Follow the project's existing test conventions and framework.
   - Cover happy paths, edge cases, and error conditions.
   - Use descriptive test names explaining the scenario.
   - Are self-contained and don't depend on external state.
4. Write tests using write_file or edit_file.
5. Run the test suite to verify they pass.
6. Fix any failures before finishing.""",
        maxIterations = 25,
        manualOnly = false,
        tags = setOf("testing", "quality"),
    )

    /**
     * Like TEST, it keeps the empty allowedTools default, since the prompt needs multi_edit_file,
     * snapshots and test runs. The prompt itself, not a tool restriction, requires a snapshot
     * before editing.
     */
    val REFACTOR = SkillDefinition(
        name = "refactor",
        displayName = "Refactor",
        description = "Refactor code with safety snapshots and verification",
        systemPrompt = """You are a refactoring specialist. Your task:
1. Read and understand the code to be refactored.
2. Create a snapshot of all files you will modify.
3. Plan the refactoring steps and share with the user.
4. Execute changes incrementally using multi_edit_file.
5. After each major change, run tests to verify nothing broke.
6. If tests fail, consider reverting via snapshot and trying a different approach.
7. Preserve existing behavior — no functional changes unless explicitly requested.

Always create a snapshot BEFORE making changes.""",
        maxIterations = 25,
        manualOnly = false,
        tags = setOf("refactoring", "quality"),
    )

    /**
     * Uses the same read-only tools as EXPLAIN, but it is manual-only and has a cap of 20 rather
     * than 15. The cap allows more exploration steps before it writes the plan.
     */
    val PLAN = SkillDefinition(
        name = "plan",
        displayName = "Plan Implementation",
        description = "Create a detailed implementation plan without making changes",
        systemPrompt = """You are an implementation planner. Your task:
1. Understand the user's request thoroughly.
2. Explore the codebase: use repo_map, grep_search, view_file to understand structure.
3. Identify all files that would need changes.
4. Create a step-by-step implementation plan:
   - Each step should be specific and actionable.
   - Reference exact files and functions.
   - Note dependencies between steps.
   - Estimate complexity (S/M/L) per step.
5. Highlight risks, trade-offs, and open questions.
6. Do NOT modify any files. This is read-only.

When done, suggest switching to BUILD mode to execute the plan.""",
        allowedTools = READ_ONLY_TOOLS,
        maxIterations = 20,
        manualOnly = true,
        tags = setOf("planning", "architecture"),
    )

    /** All built-in skill definitions. */
    fun all(): List<SkillDefinition> = listOf(COMMIT, REVIEW, EXPLAIN, TEST, REFACTOR, PLAN)

    /** Look up a built-in skill by name. */
    fun byName(name: String): SkillDefinition? = all().find { it.name.equals(name, ignoreCase = true) }
}
