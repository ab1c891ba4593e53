/*
 * Holds the only two roles a history entry can take, so tool and system messages map to USER.
 */
package com.github.sollerex.cod3.koog.streaming

enum class PromptHistoryRole {
    USER,
    ASSISTANT
}
