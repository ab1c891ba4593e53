/*
 * Chooses how to install a registry agent, trying a platform-specific binary first, then an npx
 * package, then a uvx package, and returns null when none is usable.
 */
@file:JvmName("AcpRegistrySupportKt")

package com.github.sollerex.cod3.acp

/**
 * The binary is skipped when platformKey is null or blank, or when its archive or cmd is blank.
 */
fun AcpRegistryAgent.resolveInstallPlan(platformKey: String?): AcpInstallPlan? {
  if (!platformKey.isNullOrBlank()) {
    distribution.binary[platformKey]
      ?.takeIf { it.archive.isNotBlank() && it.cmd.isNotBlank() }
      ?.let { binary ->
        return AcpInstallPlan.Binary(
          binary.archive,
          binary.cmd,
          binary.args,
        )
      }
  }
  distribution.npx?.takeIf { it.`package`.isNotBlank() }?.let { npx ->
    return AcpInstallPlan.Npx(
      npx.`package`,
      npx.args,
      npx.env,
    )
  }
  distribution.uvx?.takeIf { it.`package`.isNotBlank() }?.let { uvx ->
    return AcpInstallPlan.Uvx(
      uvx.`package`,
      uvx.args,
      uvx.env,
    )
  }
  return null
}
