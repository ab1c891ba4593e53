/*
 * At application start, clears the registry key "gradle.compatibility.config.url" if it holds a
 * non-blank value, then deletes Gradle JVM support matrix files under the IDE config and system
 * directories. The purge first tries a fixed set of exact paths, then walks both trees
 * recursively. Each registry and filesystem failure is caught and logged at debug level, so none
 * of these steps stops startup.
 */
package com.github.sollerex.cod3.startup

import com.intellij.ide.ApplicationActivity
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

class GradleJvmMatrixGuard : ApplicationActivity {
    private val log = Logger.getInstance(GradleJvmMatrixGuard::class.java)

    override suspend fun execute() {
        disableRemoteMatrixUpdates()
        purgeUnsupportedMatrixCache()
    }

    private fun disableRemoteMatrixUpdates() {
        val registryValue = Registry.get("gradle.compatibility.config.url")
        // The value is only written when it is non-blank, so an already empty key is left alone.
        if (!registryValue.asString().isNullOrBlank()) {
            runCatching { registryValue.setValue("") }
                .onFailure { log.debug("Failed to disable Gradle compatibility updates", it) }
        }
    }

    private fun purgeUnsupportedMatrixCache() {
        for (path in possibleCacheFiles()) {
            runCatching {
                // The existence check means the info line is logged only when a file was actually
                // present.
                if (Files.exists(path)) {
                    Files.deleteIfExists(path)
                    log.info("Removed Gradle JVM compatibility cache to avoid Java version parse issues: $path")
                }
            }.onFailure { log.debug("Failed to inspect Gradle JVM compatibility cache at $path", it) }
        }

        sweepForMatrices(PathManager.getConfigDir())
        sweepForMatrices(PathManager.getSystemDir())
    }

    private fun possibleCacheFiles(): List<Path> {
        val candidates = listOf("GradleJvmSupportMatrix.xml", "gradleJvmSupportMatrix.xml")
        val roots = listOfNotNull(PathManager.getConfigDir(), PathManager.getSystemDir())
        return roots
            .flatMap { root ->
                listOf(root.resolve("caches"), root.resolve("options")).flatMap { dir ->
                    candidates.map { dir.resolve(it) }
                }
            }
            .distinct()
    }

    private fun sweepForMatrices(root: Path?) {
        if (root == null || !Files.exists(root)) return
        try {
            // The stream holds open directory handles, so use closes it even when a deletion or
            // the walk fails.
            Files.walk(root).use { paths ->
                paths.forEach { path ->
                    val name = path.fileName?.toString()?.lowercase(Locale.getDefault()) ?: return@forEach
                    // The match ignores case, so any entry named like "old-Gradle-Matrix.bak" is
                    // deleted too; deleting a non-empty directory throws and is only logged.
                    if ("matrix" in name && "gradle" in name) {
                        runCatching {
                            Files.deleteIfExists(path)
                        }.onSuccess {
                            log.info("Removed Gradle compatibility cache candidate: $path")
                        }.onFailure { log.debug("Failed to remove $path", it) }
                    }
                }
            }
        } catch (e: IOException) {
            log.debug("Failed sweeping Gradle matrix caches under $root", e)
        } catch (e: UncheckedIOException) {
            log.debug("Failed sweeping Gradle matrix caches under $root", e)
        }
    }
}
