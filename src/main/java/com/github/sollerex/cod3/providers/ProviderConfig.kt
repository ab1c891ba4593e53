/*
 * Holds a resolved provider's key, base URL, model and headers; configured means a non-blank key.
 */
package com.github.sollerex.cod3.providers

data class ProviderConfig(
    val provider: ProviderType,
    val apiKey: String,
    val baseUrl: String,
    val modelId: String,
    val extraHeaders: Map<String, String> = emptyMap(),
) {
    val isConfigured: Boolean
        get() = apiKey.isNotBlank()
}
