/*
 * Host contract for tools: paths resolve and display relative to a base path under ignore rules,
 * within an IntelliJ project and an optional current chat.
 */
package com.github.sollerex.cod3.koog.tools

import com.github.sollerex.cod3.util.IgnoreMatcher
import com.intellij.openapi.project.Project

import java.nio.file.Path

interface ToolContext {
    fun resolvePath(relativePath: String): Path
    fun formatRelativePath(path: Path): String
    val isAutoApplyMode: Boolean
    fun currentIgnoreMatcher(): IgnoreMatcher
    fun currentBasePath(): Path
    val basePath: Path
    val project: Project
    fun currentChatId(): Int?
}
