/*
 * Shortcut that returns this project's KoogChatService from the IntelliJ service container.
 */
@file:JvmName("KoogChatServiceKt")

package com.github.sollerex.cod3.koog

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

fun Project.koogChatService(): KoogChatService =
    this.service<KoogChatService>()
