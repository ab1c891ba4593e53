/*
 * Holds benchmark tasks as plain data. Each task pairs a seed workspace, mapped from relative path
 * to file content, with a prompt and two regex lists. The shared list of built-in tasks is created
 * once, when the companion object is first used. Nothing here runs an agent or reads a file; a
 * task only describes the input and the end state that counts as a pass.
 */
package com.github.sollerex.cod3.benchmark

/**
 * One lite benchmark task: the files written into a fresh workspace, the prompt given to the
 * agent, and the regexes checked afterwards against all files joined together (ignoring case).
 * Every expected pattern must match and no forbidden pattern may match.
 */
data class BenchmarkTask(
    val id: String,
    val name: String,
    val prompt: String,
    val files: Map<String, String> = emptyMap(),
    val expectedPatterns: List<String> = emptyList(),
    val forbiddenPatterns: List<String> = emptyList(),
) {
    /**
     * The patterns are Kotlin string literals, so each doubled backslash is one regex backslash;
     * for example, "return\\s+a\\s*\\+\\s*b" is the regex return\s+a\s*\+\s*b. In fix-bug, the
     * second expected pattern keeps mul intact, so an edit that breaks mul fails even when add is
     * right. In rename-symbol, the forbidden pattern sayHi fails the task for any leftover
     * occurrence, comments included. The \$ in Greeter.kt keeps a literal $name in the file. The
     * trimMargin text ends in a newline because of its last | line. create-function seeds no files
     * at all.
     */
    companion object {
        /**
         * The tasks offered by the Lite Benchmarks tab.
         */
        val builtInTasks: List<BenchmarkTask> = listOf(
            BenchmarkTask(
                id = "create-function",
                name = "Create a function",
                prompt = "Create a file greeting.py with a function greet(name) that returns " +
                    "the string \"Hello, <name>!\" for the given name.",
                expectedPatterns = listOf("def\\s+greet\\s*\\(\\s*name", "Hello, "),
            ),
            BenchmarkTask(
                id = "fix-bug",
                name = "Fix a bug",
                prompt = "The function add in calc.py returns the wrong result. Fix it so it " +
                    "returns the sum of its two arguments. Change nothing else.",
                files = mapOf(
                    "calc.py" to "def add(a, b):\n    return a - b\n\n\ndef mul(a, b):\n    return a * b\n",
                ),
                expectedPatterns = listOf("return\\s+a\\s*\\+\\s*b", "return\\s+a\\s*\\*\\s*b"),
                forbiddenPatterns = listOf("return\\s+a\\s*-\\s*b"),
            ),
            BenchmarkTask(
                id = "rename-symbol",
                name = "Rename a function",
                prompt = "Rename the function sayHi to greet in every file of the project, " +
                    "including its call sites.",
                files = mapOf(
                    "src/Greeter.kt" to "fun sayHi(name: String): String = \"Hi, \$name\"\n",
                    "src/Main.kt" to "fun main() {\n    println(sayHi(\"world\"))\n}\n",
                ),
                expectedPatterns = listOf("fun\\s+greet\\s*\\(", "println\\(\\s*greet\\("),
                forbiddenPatterns = listOf("sayHi"),
            ),
            BenchmarkTask(
                id = "add-validation",
                name = "Add input validation",
                prompt = "In src/Account.java, make withdraw throw an IllegalArgumentException " +
                    "when the amount is negative or larger than the balance.",
                files = mapOf(
                    "src/Account.java" to """
                        |public class Account {
                        |    private long balance;
                        |
                        |    public Account(long balance) {
                        |        this.balance = balance;
                        |    }
                        |
                        |    public void withdraw(long amount) {
                        |        balance -= amount;
                        |    }
                        |
                        |    public long getBalance() {
                        |        return balance;
                        |    }
                        |}
                        |""".trimMargin(),
                ),
                expectedPatterns = listOf("throw\\s+new\\s+IllegalArgumentException", "balance\\s*-=\\s*amount"),
            ),
        )
    }
}
