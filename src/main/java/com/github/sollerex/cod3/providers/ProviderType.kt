package com.github.sollerex.cod3.providers

/**
 * Every backend a [ProviderConfig] can point at. The `when`s in [ProviderConfigResolver] list all
 * of these without an else branch, so a new entry must be added there too.
 */
enum class ProviderType {
    OPENAI,
    ANTHROPIC,
    GOOGLE,
    OPENROUTER,
    CLOUD_RU,
    GIGACHAT,
    OLLAMA,
    DEEPSEEK,
    CODESTRAL,
    VOYAGE,
}
