/*
 * Turns tool calls into short status titles and coerces loosely typed tool arguments into the
 * types tool methods expect. getToolDisplayTitle picks a title by tool name and adds a path,
 * pattern or directory argument when one is given. formatArgumentValue renders a value as text,
 * using JSON for anything structured. convertArgument chooses a conversion from the target KType's
 * classifier and hands list types to parseMultiEditList or parseTodoWriteList. Each parser accepts
 * either a JSON string or a collection of maps.
 */
package com.github.sollerex.cod3.koog.streaming

import com.github.sollerex.cod3.koog.KoogIdeToolset
import com.google.gson.Gson
import kotlin.reflect.KType

/**
 * Utility functions for formatting and converting tool execution data.
 */
object ToolExecutionUtils {
    
    fun getToolDisplayTitle(name: String, args: Map<String, String>): String {
        // The name is matched case-insensitively, so "View_File" with path "a.kt" gives "Reading
        // a.kt". Unknown names give "Executing <name>" with the original casing.
        return when (name.lowercase()) {
            // Thinking
            "thinking" -> "Thinking..."
            
            "glob_search" -> "Finding files"
            "grep_search" -> {
                val p = args["pattern"]
                if (p != null) "Searching for /$p/" else "Searching content"
            }
            "list_directory" -> {
                val d = args["directory"]
                if (d != null) "Listing $d" else "Listing directory"
            }
            "view_file" -> {
                val p = args["path"]
                if (p != null) "Reading $p" else "Reading file"
            }
            "view_many_files" -> "Reading multiple files"
            "codebase_search" -> "Searching codebase by meaning"
            "save_memory" -> "Saving to memory"
            "list_memories" -> "Listing memories"
            "delete_memory" -> "Deleting from memory"
            "search_documents" -> "Semantic search"

            "find" -> "Finding files"
            "write_file" -> {
                val p = args["path"]
                if (p != null) "Writing $p" else "Writing file"
            }
            "edit_file" -> {
                val p = args["path"]
                if (p != null) "Editing $p" else "Editing file"
            }
            "multi_edit_file" -> {
                val p = args["path"]
                if (p != null) "Multi-editing $p" else "Multi-editing file"
            }
            "web_search" -> "Searching the web"
            "ask_user" -> "Asking for clarification"
            "git" -> {
                // The action is lowercased too, so "DIFF" maps to "Viewing git diff". A missing or
                // unlisted action gives "Executing git".
                val action = args["action"]?.lowercase()
                when (action) {
                    "status" -> "Checking git status"
                    "diff" -> "Viewing git diff"
                    "log" -> "Viewing git history"
                    else -> "Executing git"
                }
            }
            "git_status" -> "Checking git status"
            "git_diff" -> "Viewing git diff"
            "git_log" -> "Viewing git history"
            "read_diagnostics" -> "Reading diagnostics"
            
            else -> "Executing $name"
        }
    }

    /**
     * Strings come back without quotes. Other objects are serialized by Gson, and if serialization
     * throws, toString is used instead.
     */
    fun formatArgumentValue(value: Any?, gson: Gson): String {
        return when {
            value == null -> "null"
            value is String -> value
            value is Number || value is Boolean -> value.toString()
            else -> runCatching { gson.toJson(value) }.getOrElse { value.toString() }
        }
    }

    fun convertArgument(value: Any?, targetType: KType, gson: Gson): Any? {
        if (value == null) return null
        
        // Any target classifier other than Int, Boolean or List turns the value into its toString
        // form, so a Long parameter receives a String.
        return when (val classifier = targetType.classifier) {
            // Strings that are not plain integers go through Double and are truncated, so "3.7"
            // becomes 3. An unparseable string throws IllegalStateException.
            Int::class -> when (value) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                    ?: value.toDoubleOrNull()?.toInt()
                    ?: error("Expected integer but got '$value'")
                else -> error("Unsupported integer value '$value'")
            }
            // Every string other than "true", in any case, becomes false, so "yes" converts to
            // false.
            Boolean::class -> when (value) {
                is Boolean -> value
                is String -> value.equals("true", ignoreCase = true)
                else -> error("Unsupported boolean value '$value'")
            }
            List::class -> {
                // The element type comes from the first type argument. A star projection has a
                // null type, so the value passes through unchanged.
                val elementType = targetType.arguments.firstOrNull()?.type
                when (elementType?.classifier) {
                    KoogIdeToolset.MultiEditInstruction::class -> parseMultiEditList(value, gson)
                    KoogIdeToolset.TodoWriteItem::class -> parseTodoWriteList(value)
                    else -> value
                }
            }
            else -> value.toString()
        }
    }

    fun parseMultiEditList(value: Any?, gson: Gson): List<KoogIdeToolset.MultiEditInstruction> {
        return when (value) {
            null -> emptyList()
            is String -> runCatching {
                // A parse failure, or JSON "null" making fromJson return null, both end in the
                // IllegalStateException below.
                gson.fromJson(value, Array<KoogIdeToolset.MultiEditInstruction>::class.java)?.toList()
            }.getOrNull() ?: error("Invalid edits payload, expected JSON array of objects.")
            is Collection<*> -> value.mapNotNull { element ->
                when (element) {
                    is Map<*, *> -> {
                        // Maps without "search" are dropped, and so are elements that are not
                        // maps. "replace" defaults to empty. replaceAll is true only for a "true"
                        // string, in any case.
                        val search = element["search"]?.toString() ?: return@mapNotNull null
                        val replace = element["replace"]?.toString().orEmpty()
                        val replaceAll = element["replaceAll"]?.toString()?.toBoolean() ?: false
                        KoogIdeToolset.MultiEditInstruction(search, replace, replaceAll)
                    }
                    else -> null
                }
            }
            else -> error("Unsupported edits payload: $value")
        }
    }

    fun parseTodoWriteList(value: Any?): List<KoogIdeToolset.TodoWriteItem> {
        // A fresh Gson is built here, because this parser takes no Gson argument.
        val gson = Gson()
        return when (value) {
            null -> emptyList()
            is String -> runCatching {
                // Elements are parsed as raw maps. A non-object element fails the cast, and
                // runCatching turns that failure into the error below. In this branch a missing id
                // becomes an empty string.
                gson.fromJson(value, List::class.java)?.map {
                    val m = it as Map<*, *>
                    KoogIdeToolset.TodoWriteItem(
                        id = m["id"]?.toString().orEmpty(),
                        content = m["content"]?.toString().orEmpty(),
                        status = m["status"]?.toString() ?: "pending"
                    )
                } 
            }.getOrNull() ?: error("Invalid todos payload, expected JSON array of objects.")
            is Collection<*> -> value.mapNotNull { element ->
                when (element) {
                    is Map<*, *> -> {
                        // In the collection branch, items without an id are dropped rather than
                        // kept with an empty id. A missing status defaults to "pending".
                        val id = element["id"]?.toString() ?: return@mapNotNull null
                        val content = element["content"]?.toString().orEmpty()
                        val status = element["status"]?.toString() ?: "pending"
                        KoogIdeToolset.TodoWriteItem(id, content, status)
                    }
                    else -> null
                }
            }
            else -> error("Unsupported todos payload: $value")
        }
    }
}
