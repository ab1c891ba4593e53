/*
 * Starts the host through TestHost.project, then checks what the startup activities leave behind:
 * an empty value for the Gradle compatibility registry key, no file at TestHost.gradleMatrix, and
 * the sample-code warning in the host's idea.log.
 */
package com.github.sollerex.cod3.startup

import com.github.sollerex.cod3.TestHost
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** Job 1: the plug-in's startup activities, as plugin.xml registers them, run when the host starts. */
class StartupActivitiesTest {

    @Test
    fun `startup activities from plugin xml clear the Gradle matrix and log the project warning`() {
        TestHost.project
        assertEquals("", Registry.get("gradle.compatibility.config.url").asString())
        assertFalse(Files.exists(TestHost.gradleMatrix))
        val log = Files.readString(TestHost.systemDir.resolve("log").resolve("idea.log"))
        // The whole log is passed as the failure message, so a missing line shows what was logged
        // instead.
        assertTrue(log.contains("Don't forget to remove all non-needed sample code files"), log)
    }
}
