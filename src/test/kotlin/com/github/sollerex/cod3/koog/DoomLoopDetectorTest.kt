/*
 * Drives DoomLoopDetector through recordAndCheck, which keeps state between calls, so each test
 * builds a fresh detector or calls reset before reusing one. The calls helper feeds tool and
 * argument pairs in order and returns one flag per call, so a single assertEquals checks a whole
 * run. The cases cover repeats whose map keys come in another order, runs broken by another tool
 * or other short arguments, a thinking tool that neither counts toward nor breaks a run, and long
 * arguments that differ slightly, judged by argsAreSimilar.
 */
package com.github.sollerex.cod3.koog

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The doom-loop guard: three like calls to one tool in a row stop the agent, anything else does not. */
class DoomLoopDetectorTest {

    /**
     * Maps each call to isDetected in order, so the position of the first true shows how many
     * calls it took.
     */
    private fun DoomLoopDetector.calls(vararg calls: Pair<String, Map<String, Any?>>): List<Boolean> =
        calls.map { (tool, args) -> recordAndCheck(tool, args).isDetected }

    @Test
    fun `the third identical call in a row is detected, whatever the key order`() {
        val detector = DoomLoopDetector()
        val a = "view_file" to mapOf("path" to "A.kt", "limit" to 10)
        val sameReordered = "view_file" to mapOf("limit" to 10, "path" to "A.kt")
        // The second pair differs from the first only in key order and still counts as the same
        // call, so the third call is detected.
        assertEquals(listOf(false, false, true), detector.calls(a, sameReordered, a))
        // A fourth identical call is still reported as Detected, so the first detection does not
        // clear the run.
        val result = detector.recordAndCheck("view_file", mapOf("path" to "A.kt", "limit" to 10))
        assertTrue(result is DoomLoopResult.Detected && result.message.contains("identical arguments"), result.toString())
    }

    @Test
    fun `another tool or other short arguments break the run, ignored tools do not`() {
        val view = "view_file" to mapOf<String, Any?>("path" to "A.kt")
        // grep_search between the views restarts the count, so the last view is only the first
        // call of a new run.
        assertEquals(listOf(false, false, false, false), DoomLoopDetector().calls(view, view, "grep_search" to mapOf("pattern" to "x"), view))
        assertEquals(
            listOf(false, false, false),
            DoomLoopDetector().calls(view, "view_file" to mapOf("path" to "B.kt"), "view_file" to mapOf("path" to "C.kt")),
        )
        // thinking neither counts nor breaks the run, so view, thinking, view, view is detected on
        // the fourth call.
        assertEquals(listOf(false, false, false, true), DoomLoopDetector().calls(view, "thinking" to mapOf("thought" to "hm"), view, view))
        assertFalse(DoomLoopDetector().calls(*Array(5) { "thinking" to mapOf<String, Any?>("thought" to "same") }).any { it })
    }

    @Test
    fun `long arguments that differ a little are near-identical, reset forgets`() {
        val detector = DoomLoopDetector()
        // The three queries differ only in their trailing digit.
        val queries = (1..3).map { "codebase_search" to mapOf<String, Any?>("query" to "where is the configuration file parsed, attempt $it") }
        assertEquals(listOf(false, false, true), detector.calls(*queries.toTypedArray()))
        detector.reset()
        assertEquals(listOf(false, false), detector.calls(queries[0], queries[0]))
        // Forty differing characters after the same key are not similar, but one differing
        // character in forty is.
        assertFalse(detector.argsAreSimilar("query=" + "a".repeat(40), "query=" + "b".repeat(40)))
        assertTrue(detector.argsAreSimilar("query=" + "a".repeat(40), "query=" + "a".repeat(39) + "b"))
    }
}
