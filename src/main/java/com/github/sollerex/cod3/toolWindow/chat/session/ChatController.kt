package com.github.sollerex.cod3.toolWindow.chat.session

/**
 * File-private, so only code in this file can use this prefix.
 */
private const val CHANGE_SUMMARY_PREFIX = "CHANGE_SUMMARY::"
