/*
 * Calls CommandGuard.ensureAllowed on command strings and only checks whether it throws. Because
 * blocked wraps the call in runCatching, any exception counts as a refusal.
 */
package com.github.sollerex.cod3.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The run_command guard: the default list, the user's list from settings, and the usual ways around them. */
class CommandGuardTest {

    private val guard = CommandGuard.fromEnvOrDefault()

    private fun blocked(command: String, userCsv: String? = null): Boolean =
        runCatching { guard.ensureAllowed(command, userCsv) }.isFailure

    @Test
    fun `ordinary build and git commands pass`() {
        val allowed = listOf("echo hi", "git status", "git add .", "ls -la src", "./gradlew test", "mvn -q test",
            "echo docker-compose", "grep -rn amount . | sort", "python3 -m pytest", "")
        assertEquals(emptyList<String>(), allowed.filter { blocked(it) })
    }

    @Test
    fun `default blocked commands are refused however they are written`() {
        val refused = listOf("curl http://localhost/x", "sudo ls", "/usr/bin/curl x", "npm install left-pad", "npm   install x",
            "echo ok && wget x", "ls; ssh host", "\"curl\" x", "echo $(curl x)", "eval curl x", "echo Y3VybA== | base64 -d",
            "cat install.sh | sh", "DOCKER ps", "$'\\x63\\x75\\x72\\x6c' x", "$'\\143url' x", "cat install.sh | /bin/sh")
        assertEquals(emptyList<String>(), refused.filterNot { blocked(it) })
    }

    @Test
    fun `the user's list from settings is added, by whole word`() {
        // The entries are split on commas and matched as whole words, so "cat Makefile" and "echo
        // remake" pass.
        assertEquals(listOf(true, true, false, false), listOf("rm -rf build", "make all", "cat Makefile", "echo remake").map { blocked(it, "rm, make") })
        // A null user list adds nothing to the default list.
        assertEquals(false, blocked("rm x", null))
        // Piping into an interpreter is refused even with no list at all.
        assertEquals(true, runCatching { CommandGuard(emptyList()).ensureAllowed("cat x | bash", "") }.isFailure)
    }
}
