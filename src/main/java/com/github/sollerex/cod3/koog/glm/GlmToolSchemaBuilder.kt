/*
 * Converts tool definitions into a JSON array of function-tool descriptors whose parameters are
 * JSON Schema objects. build wraps each tool, buildParametersSchema turns its parameter list into
 * a closed object schema, and schemaForType maps each parameter's type label to a schema by
 * case-insensitive substring tests, recursing into the generic argument of collections. The small
 * factory helpers create a new JsonObject on every call, so later additions such as a description
 * land only on that one parameter's schema.
 */
package com.github.sollerex.cod3.koog.glm

import com.github.sollerex.cod3.koog.ToolDefinition
import com.github.sollerex.cod3.koog.ToolParameterSpec
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object GlmToolSchemaBuilder {

    /**
     * Output keeps the iteration order of the given collection, and an empty collection yields an
     * empty array.
     */
    fun build(toolDefinitions: Collection<ToolDefinition>): JsonArray {
        return JsonArray().apply {
            toolDefinitions.forEach { tool ->
                val toolJson = JsonObject().apply {
                    addProperty("type", "function")
                    val function = JsonObject().apply {
                        addProperty("name", tool.name)
                        addProperty("description", tool.description)
                        add("parameters", buildParametersSchema(tool.parameters))
                    }
                    add("function", function)
                }
                add(toolJson)
            }
        }
    }

    private fun buildParametersSchema(parameters: List<ToolParameterSpec>): JsonObject {
        val schema = JsonObject()
        schema.addProperty("type", "object")

        val properties = JsonObject()
        // Gson's JsonObject.add replaces an existing key, so when two parameters share a name only
        // the later one's schema remains.
        parameters.forEach { parameter ->
            properties.add(parameter.name, buildParameterSchema(parameter))
        }
        schema.add("properties", properties)

        val required = parameters.filter { it.required }.map { it.name }
        // When no parameter is required, the required key is left out entirely rather than written
        // as an empty array.
        if (required.isNotEmpty()) {
            val requiredArray = JsonArray()
            required.forEach { requiredArray.add(it) }
            schema.add("required", requiredArray)
        }

        // The parameters object is closed, so argument names not listed under properties are
        // disallowed by the schema.
        schema.addProperty("additionalProperties", false)
        return schema
    }

    private fun buildParameterSchema(parameter: ToolParameterSpec): JsonObject {
        // A null type label becomes empty, which matches no branch in schemaForType and so yields
        // a string schema.
        val typeLabel = parameter.typeLabel.orEmpty()
        val schema = schemaForType(typeLabel)
        // Null or blank descriptions are skipped. Adding the description changes the schema
        // returned above, which affects no other parameter only because every helper builds a
        // fresh object.
        parameter.description?.takeIf { it.isNotBlank() }?.let {
            schema.addProperty("description", it)
        }
        return schema
    }

    // Known tool-specific item types are matched before the generic collection and primitive checks.
    private fun schemaForType(typeLabel: String): JsonObject {
        // Matching runs on the lowercased label, so Int and INT behave alike. Branch order settles
        // overlaps: List<Int> reaches the collection branch before the int test, and Map<String,
        // Int> is caught by the map branch first.
        val normalized = typeLabel.lowercase()
        return when {
            normalized.contains("multieditinstruction") ->
                arraySchema(
                    objectSchema(
                        arrayOf(
                            "search" to stringSchema(),
                            "replace" to stringSchema(),
                            "replaceAll" to booleanSchema()
                        ),
                        required = listOf("search", "replace")
                    )
                )
            normalized.contains("todowriteitem") ->
                arraySchema(
                    objectSchema(
                        arrayOf(
                            "id" to stringSchema(),
                            "content" to stringSchema(),
                            "status" to stringSchema()
                        ),
                        required = listOf("id")
                    )
                )
            normalized.contains("batchtoolcall") ->
                arraySchema(
                    objectSchema(
                        arrayOf(
                            "tool" to stringSchema(),
                            "arguments" to objectSchema(emptyArray())
                        ),
                        required = listOf("tool", "arguments"),
                        additionalProperties = false
                    )
                )

            // A map as the outermost generic type is an object, whatever its value types are.
            normalized.substringBefore('<', "").endsWith("map") -> objectSchema(emptyArray())

            // For example, List<Int> takes the inner label Int from the original text and recurses
            // to give an array whose items are integers. List<List<String>> recurses twice, giving
            // an array of string arrays.
            normalized.contains("list<") ||
                normalized.contains("set<") ||
                normalized.contains("collection<") ||
                normalized.contains("array<") -> {
                val inner = extractInnerType(typeLabel)
                arraySchema(schemaForType(inner))
            }

            normalized.contains("int") || normalized.contains("long") || normalized.contains("short") -> integerSchema()
            normalized.contains("double") || normalized.contains("float") || normalized.contains("bigdecimal") || normalized.contains("number") -> numberSchema()
            normalized.contains("boolean") -> booleanSchema()
            // This branch is reached for a label naming JsonObject, or when map< appears somewhere
            // other than the outermost type and no earlier test matched.
            normalized.contains("map<") || normalized.contains("jsonobject") -> objectSchema(emptyArray())

            else -> stringSchema()
        }
    }

    private fun extractInnerType(typeLabel: String): String {
        val start = typeLabel.indexOf('<')
        val end = typeLabel.lastIndexOf('>')
        // The text between the first '<' and the last '>' is taken, so nested generics stay whole.
        // A label with no closing '>' falls back to String, which gives string items.
        return if (start >= 0 && end > start) {
            typeLabel.substring(start + 1, end)
        } else {
            "String"
        }
    }

    private fun stringSchema() = JsonObject().apply { addProperty("type", "string") }

    private fun integerSchema() = JsonObject().apply { addProperty("type", "integer") }

    private fun numberSchema() = JsonObject().apply { addProperty("type", "number") }

    private fun booleanSchema() = JsonObject().apply { addProperty("type", "boolean") }

    private fun arraySchema(items: JsonObject) = JsonObject().apply {
        addProperty("type", "array")
        add("items", items)
    }

    private fun objectSchema(
        properties: Array<Pair<String, JsonObject>>,
        required: List<String> = emptyList(),
        additionalProperties: Boolean = true
    ): JsonObject {
        return JsonObject().apply {
            addProperty("type", "object")
            if (properties.isNotEmpty()) {
                add("properties", JsonObject().apply {
                    properties.forEach { (name, schema) ->
                        add(name, schema)
                    }
                })
            }
            if (required.isNotEmpty()) {
                add("required", JsonArray().apply { required.forEach { add(it) } })
            }
            addProperty("additionalProperties", additionalProperties)
        }
    }
}
