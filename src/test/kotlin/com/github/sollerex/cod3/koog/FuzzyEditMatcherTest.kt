package com.github.sollerex.cod3.koog

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The search/replace matching behind multi_edit_file: exact first, then tolerant, never a guess between two places. */
class FuzzyEditMatcherTest {

    private val matcher = FuzzyEditMatcher()

    private val code = """
        |class A {
        |    fun f() {
        |        if (x) {
        |            go()
        |        }
        |    }
        |}
        |""".trimMargin()

    @Test
    fun `exact text is replaced in place`() {
        assertEquals(code.replace("go()", "stop()"), matcher.replace(code, "go()", "stop()"))
    }

    @Test
    fun `indentation and whitespace differences still find the one block`() {
        // The model dropped the indentation and used a tab and double spaces.
        val unindented = "if (x) {\n\tgo()\n}"
        val replaced = matcher.replace(code, unindented, "        if (y) {\n            stop()\n        }")
        assertEquals(code.replace("if (x)", "if (y)").replace("go()", "stop()"), replaced)

        val spaced = "fun  f()  {"
        assertEquals(code.replace("fun f() {", "fun g() {"), matcher.replace(code, spaced, "    fun g() {"))

        // Trailing spaces and a trailing newline in the search text do not matter.
        assertEquals(code.replace("go()", "stop()"), matcher.replace(code, "            go()  \n", "            stop()"))
    }

    @Test
    fun `escaped search text matches the real characters`() {
        val content = "val s = \"a\"\nval t = \"b\"\n"
        // A search sent with literal \n and \" escapes.
        assertEquals("val s = 1\n", matcher.replace(content, "val s = \\\"a\\\"\\nval t = \\\"b\\\"", "val s = 1"))
        // An escaped backslash before an n stays a backslash followed by n.
        val path = "val dir = \"C:\\\\new\"\n"
        assertEquals("val dir = \"D:\\\\new\"\n", matcher.replace(path, "\"C:\\\\\\\\new\"", "\"D:\\\\new\""))
    }

    @Test
    fun `ambiguous or missing text is refused, replaceAll takes every place`() {
        val content = "a = 1\nb = 2\na = 1\n"
        val ambiguous = assertThrows<IllegalArgumentException> { matcher.replace(content, "a = 1", "a = 3") }
        assertTrue(ambiguous.message!!.contains("more than one place"), ambiguous.message)
        assertEquals("a = 3\nb = 2\na = 3\n", matcher.replace(content, "a = 1", "a = 3", replaceAll = true))
        // One surrounding line makes it unique.
        assertEquals("a = 1\nb = 2\nc = 3\n", matcher.replace(content, "b = 2\na = 1", "b = 2\nc = 3"))

        val missing = assertThrows<IllegalArgumentException> { matcher.replace(content, "z = 9", "") }
        assertTrue(missing.message!!.contains("not found"), missing.message)
        assertThrows<IllegalArgumentException> { matcher.replace(content, "", "x") }
    }

    @Test
    fun `edit distance and block similarity`() {
        assertEquals(3, FuzzyEditMatcher.levenshteinDistance("kitten", "sitting"))
        assertEquals(0, FuzzyEditMatcher.levenshteinDistance("", ""))
        assertEquals(4, FuzzyEditMatcher.levenshteinDistance("", "abcd"))
        assertEquals(1.0, FuzzyEditMatcher.calculateBlockSimilarity(listOf("  a", "b"), listOf("a", "b  ")))
        assertEquals(0.5, FuzzyEditMatcher.calculateBlockSimilarity(listOf("same", "xxxx"), listOf("same", "yyyy")))
        assertEquals(0.5, FuzzyEditMatcher.calculateBlockSimilarity(listOf("a"), listOf("a", "b")))
    }
}
