/*
 * Decides whether a path under a base directory should be skipped, using glob patterns from a
 * built-in list plus the base directory's .gitignore and .cod3ignore. The constructor reads both
 * files once and compiles every pattern into a PathMatcher. isIgnored makes a path relative to the
 * base and reports true if any matcher accepts it.
 */
package com.github.sollerex.cod3.util

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import kotlin.io.path.relativeTo

class IgnoreMatcher(private val basePath: Path) {
    companion object {
        private val DEFAULT_PATTERNS = listOf(
            // Version Control
            ".git/", "**/.git/", ".svn/", "**/.svn/", ".hg/", "**/.hg/",

            // IDEs & Editors
            ".idea/", "**/.idea/", ".vscode/", "**/.vscode/",
            "*.iml", "**/*.iml", ".project", "**/.project",
            ".classpath", "**/.classpath", ".settings/", "**/.settings/",

            // Build Outputs
            "build/", "**/build/", "dist/", "**/dist/",
            "out/", "**/out/", "target/", "**/target/",
            ".gradle/", "**/.gradle/", ".next/", "**/.next/",
            ".nuxt/", "**/.nuxt/",

            // Dependencies & Packages
            "node_modules/", "**/node_modules/",
            "__pycache__/", "**/__pycache__/",
            ".venv/", "**/.venv/", "venv/", "**/venv/", "env/", "**/env/", ".tox/", "**/.tox/",
            "vendor/", "**/vendor/", "bower_components/", "**/bower_components/",
            ".bundle/", "**/.bundle/",

            // Compiled & Binary Files
            "*.pyc", "**/*.pyc", "*.pyo", "**/*.pyo",
            "*.class", "**/*.class", "*.o", "**/*.o",
            "*.so", "**/*.so", "*.dll", "**/*.dll",
            "*.dylib", "**/*.dylib", "*.exe", "**/*.exe",

            // Lock Files
            "package-lock.json", "**/package-lock.json",
            "yarn.lock", "**/yarn.lock", "pnpm-lock.yaml", "**/pnpm-lock.yaml",
            "Cargo.lock", "**/Cargo.lock", "Gemfile.lock", "**/Gemfile.lock",
            "poetry.lock", "**/poetry.lock", "composer.lock", "**/composer.lock",

            // Logs & Cache
            ".cache/", "**/.cache/", ".tmp/", "**/.tmp/",
            "tmp/", "**/tmp/", ".temp/", "**/.temp/",
            "*.log", "**/*.log", ".DS_Store", "**/.DS_Store",
            "Thumbs.db", "**/Thumbs.db",

            // Test Coverage
            "coverage/", "**/coverage/", ".nyc_output/", "**/.nyc_output/",
            ".coverage", "**/.coverage", "htmlcov/", "**/htmlcov/",

            // Environment & Secrets
            ".env", "**/.env", ".env.*", "**/.env.*",
            "**/credentials.json", "**/secrets.json",
            "**/*.key", "**/*.pem", "**/id_rsa", "**/id_rsa.*",
            "**/secret*", "**/*.secret"
        )
    }

    /**
     * Built once when the object is created, so later edits to the ignore files are not seen by
     * this instance.
     */
    private val matchers: List<PathMatcher> = loadMatchers()

    fun isIgnored(path: Path): Boolean {
        val rel = try {
            // Kotlin's relativeTo throws IllegalArgumentException when the path cannot be made
            // relative to the base, for example when the roots differ; such paths are reported as
            // not ignored.
            path.relativeTo(basePath)
        } catch (_: IllegalArgumentException) {
            return false
        }

        // Backslash separators are turned into slashes so the slash-based globs also fit
        // Windows-style paths.
        val relString = rel.toString().replace('\\', '/')
        // The base directory itself relativizes to an empty path and is never ignored.
        if (relString.isEmpty() || relString == ".") return false

        // One matching pattern is enough, and no pattern can undo another, so the order of the
        // matchers does not change the result.
        return matchers.any { it.matches(Paths.get(relString)) }
    }

    private fun loadMatchers(): List<PathMatcher> {
        val patterns = mutableListOf<String>()

        // Add default patterns
        patterns.addAll(DEFAULT_PATTERNS)

        // Add patterns from .gitignore and .cod3ignore
        patterns.addAll(readIgnoreFile(basePath.resolve(".gitignore")))
        patterns.addAll(readIgnoreFile(basePath.resolve(".cod3ignore")))

        return patterns
            .flatMap { pattern ->
                if (pattern.endsWith("/")) {
                    listOf(pattern, "$pattern**")
                } else {
                    listOf(pattern)
                }
            }
            .mapNotNull { pattern ->
                runCatching {
                    // A pattern with invalid glob syntax makes getPathMatcher throw, and
                    // runCatching drops just that pattern.
                    FileSystems.getDefault().getPathMatcher("glob:$pattern")
                }.getOrNull()
            }
    }

    private fun readIgnoreFile(path: Path): List<String> {
        // A missing file, or a directory with that name, contributes no patterns.
        if (!Files.exists(path) || Files.isDirectory(path)) return emptyList()

        return Files.readAllLines(path, Charsets.UTF_8)
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.replace("\\", "/") }
            .flatMap { line ->
                when {
                    // A leading slash anchors the pattern to the base directory.
                    line.startsWith("/") -> listOf(line.removePrefix("/"))
                    // A pattern with no inner slash matches at any depth.
                    !line.trimEnd('/').contains("/") -> listOf(line, "**/$line")
                    else -> listOf(line)
                }
            }
    }
}
