/*
 * Describes how an ACP agent is launched: through npx or uvx with a package name, arguments and
 * environment, or from a downloaded binary archive and command, each with a fixed display label.
 */
package com.github.sollerex.cod3.acp

sealed interface AcpInstallPlan {
    val label: String

    data class Npx(
        val packageName: String,
        val args: List<String>,
        val env: Map<String, String>,
    ) : AcpInstallPlan {
        override val label: String = "NPX"
    }

    data class Uvx(
        val packageName: String,
        val args: List<String>,
        val env: Map<String, String>,
    ) : AcpInstallPlan {
        override val label: String = "UVX"
    }

    data class Binary(
        val archiveUrl: String,
        val command: String,
        val args: List<String>,
    ) : AcpInstallPlan {
        override val label: String = "Binary"
    }
}
