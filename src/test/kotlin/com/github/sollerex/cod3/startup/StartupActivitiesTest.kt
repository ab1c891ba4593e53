package com.github.sollerex.cod3.startup

import com.intellij.openapi.util.registry.Registry
import com.intellij.standin.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** Job 1: the plug-in's startup activities, as plugin.xml registers them, run when the host starts. */
class StartupActivitiesTest {

    @Test
    fun `startup activities from plugin xml clear the Gradle matrix and log the project warning`() {
        val home = Files.createTempDirectory("cod3-startup")
        val config = home.resolve("config")
        val matrix = config.resolve("options").resolve("GradleJvmSupportMatrix.xml")
        Files.createDirectories(matrix.parent)
        Files.writeString(matrix, "<matrix/>")
        System.setProperty("idea.config.path", config.toString())
        System.setProperty("idea.system.path", home.resolve("system").toString())
        System.setProperty("gradle.compatibility.config.url", "http://127.0.0.1:1/matrix.json")

        StandInHost.startApplication()
        assertEquals("", Registry.get("gradle.compatibility.config.url").asString())
        assertFalse(Files.exists(matrix))

        val project = Files.createDirectories(home.resolve("project"))
        StandInHost.openProject(project)
        val log = Files.readString(home.resolve("system").resolve("log").resolve("idea.log"))
        assertTrue(log.contains("Don't forget to remove all non-needed sample code files"), log)
    }
}
