/*
 * Gson deserializer that turns an arguments value into a string map: JSON null gives null, an
 * object maps each key to text, and any other value is wrapped under the key "value".
 */
package com.github.sollerex.cod3.toolWindow

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ArgumentsDeserializer : JsonDeserializer<Map<String, String>?> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Map<String, String>? {
        return when {
            json.isJsonNull -> null
            json.isJsonObject -> json.asJsonObject.entrySet()
                .associate { entry ->
                    entry.key to (entry.value.takeIf { it.isJsonPrimitive }
                        ?.asJsonPrimitive?.asString ?: entry.value.toString())
                }
            // For example, 42 gives {value=42}, and the array [1,2] falls to the branch below as
            // "[1,2]".
            json.isJsonPrimitive -> mapOf("value" to json.asString)
            else -> mapOf("value" to json.toString())
        }
    }
}
