/*
 * Turns the project's base directory into a Path, throwing IllegalStateException when the project
 * reports none.
 */
package com.github.sollerex.cod3.util

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

fun Project.requireProjectRoot(): Path {
    return basePath?.let { Paths.get(it) }
        ?: throw IllegalStateException("Project base path is not available.")
}
