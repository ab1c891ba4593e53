/*
 * Tells which slot a select control fills: mode, model or a generic config option.
 */
package com.github.sollerex.cod3.acp

enum class AcpSessionSelectControlKind {
    MODE,
    MODEL,
    CONFIG_OPTION
}
