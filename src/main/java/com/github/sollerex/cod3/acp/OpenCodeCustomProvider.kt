package com.github.sollerex.cod3.acp

/**
 * Model providers the managed OpenCode setup can be configured for. The id is the provider key in
 * OpenCode's global config and the value stored in settings.
 */
enum class OpenCodeCustomProvider(val id: String) {
    CLOUD_RU("cloudru"),
    YANDEX("yandex");

    companion object {
        /**
         * Matches the id ignoring case and surrounding spaces; a blank or unknown id gives Cloud.ru.
         */
        fun fromId(id: String?): OpenCodeCustomProvider {
            val normalized = id?.trim().orEmpty()
            return entries.firstOrNull { it.id.equals(normalized, ignoreCase = true) } ?: CLOUD_RU
        }
    }
}
