package com.github.sollerex.cod3.koog

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Looks up the project-level KoogAgentService through the IntelliJ service container.
 */
fun Project.koogAgentService(): KoogAgentService = service()
