/*
 * Downloads the ACP agent registry and turns a chosen registry agent into a saved agent launch
 * configuration. fetchRegistry reads the JSON at registryUrl and returns its agents sorted by
 * name. installAgent picks an install plan for the current platform and builds a command line for
 * an npx package, a uvx package or a downloaded binary. Binary plans are unpacked under
 * installRoot in a directory per id, version and platform, and every path segment and the command
 * path are checked to stay inside it. Both public methods record a success or failure metric and
 * rethrow any exception to the caller.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.Gson
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.Decompressor
import com.intellij.util.io.HttpRequests
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Application-level service, so one instance is shared by all projects.
 */
@Service(Service.Level.APP)
class AcpRegistryService {
    companion object {
        const val REGISTRY_URL = "https://cdn.agentclientprotocol.com/registry/v1/latest/registry.json"

        /** `-Dcod3.acp.registry.url` points the registry elsewhere (e.g. a server on this machine). */
        val registryUrl: String
            get() = System.getProperty("cod3.acp.registry.url")?.trim()?.takeIf { it.isNotEmpty() } ?: REGISTRY_URL
    }

    private val logger = Logger.getInstance(AcpRegistryService::class.java)
    private val gson = Gson()
    /**
     * Looked up on each access instead of being captured when the service is built.
     */
    private val metrics get() = MetricService.getInstance()

    /**
     * Blocks on the network request, so callers should run it off the UI thread.
     */
    fun fetchRegistry(): List<AcpRegistryAgent> {
        return try {
            val raw = HttpRequests.request(registryUrl)
                .productNameAsUserAgent()
                .readString()
            // Sorting by the lowercased name makes the order ignore case, for example "alpha",
            // "Beta", "gamma".
            gson.fromJson(raw, AcpRegistryManifest::class.java)
                .agents
                .sortedBy { it.name.lowercase(Locale.getDefault()) }
                .also { agents ->
                    metrics.collect(
                        Metric.MetricID.ACP_REGISTRY_FETCHED,
                        mapOf(
                            Metric.MetricParams.ROUTE.key to "acp",
                            Metric.MetricParams.COUNT.key to agents.size.toString()
                        )
                    )
                }
        } catch (ex: Exception) {
            metrics.collect(
                Metric.MetricID.ACP_REGISTRY_FETCH_FAILED,
                mapOf(
                    Metric.MetricParams.ROUTE.key to "acp",
                    Metric.MetricParams.ERROR.key to (ex.message ?: ex.javaClass.simpleName)
                )
            )
            // The failure metric is recorded first, and then the original exception reaches the
            // caller unchanged.
            throw ex
        }
    }

    fun installAgent(agent: AcpRegistryAgent): PluginSettingsState.AcpAgentConfig {
        return try {
            // A null platform key is passed through, so the registry plan or the fallback plan
            // decides whether anything matches.
            val platformKey = AcpRegistrySupport.currentPlatformKey()
            // The agent's own plan for this platform wins; the adapter fallback is only tried when
            // it returns null, and an exception is thrown when both are null.
            val installPlan = agent.resolveInstallPlan(platformKey)
                ?: AcpRegistrySupport.fallbackAdapterInstallPlan(agent)
                ?: throw IllegalStateException("No supported ACP distribution is available for ${agent.name}.")
            when (installPlan) {
                is AcpInstallPlan.Binary -> installBinaryAgent(agent, installPlan, platformKey)
                is AcpInstallPlan.Npx -> {
                    // The spec that is run may differ from the one the registry asked for; the
                    // difference is logged below.
                    val resolvedPackage = AcpRegistrySupport.preferredAdapterPackageSpec(
                        agentId = agent.id,
                        requestedPackageSpec = installPlan.packageName,
                        fallbackVersion = agent.version,
                    )
                    if (resolvedPackage != installPlan.packageName) {
                        logger.info("Using preferred ACP adapter package '$resolvedPackage' for registry agent '${agent.id}'.")
                    }
                    // The id uses the "registry:" prefix, so reinstalling the same agent yields
                    // the same id.
                    PluginSettingsState.AcpAgentConfig(
                        id = "registry:${agent.id}",
                        name = agent.name,
                        command = AcpRegistrySupport.joinCommandLine(
                            buildList {
                                add(AcpRegistrySupport.npxLauncher())
                                // Stops npx from asking for confirmation before it installs the
                                // package, which would stall a process that has no terminal.
                                add("-y")
                                add(resolvedPackage)
                                addAll(installPlan.args)
                            }
                        ),
                        env = AcpRegistrySupport.envText(installPlan.env),
                        registryId = agent.id,
                        iconUrl = agent.icon,
                    )
                }
                is AcpInstallPlan.Uvx -> PluginSettingsState.AcpAgentConfig(
                    id = "registry:${agent.id}",
                    name = agent.name,
                    command = AcpRegistrySupport.joinCommandLine(
                        buildList {
                            // Runs the package through uvx by plain name, so uvx has to be on the
                            // PATH.
                            add("uvx")
                            add(installPlan.packageName)
                            addAll(installPlan.args)
                        }
                    ),
                    env = AcpRegistrySupport.envText(installPlan.env),
                    registryId = agent.id,
                    iconUrl = agent.icon,
                )
            }.also { config ->
                metrics.collect(
                    Metric.MetricID.ACP_AGENT_INSTALLED,
                    mapOf(
                        Metric.MetricParams.ROUTE.key to "acp",
                        Metric.MetricParams.REGISTRY_ID.key to agent.id,
                        Metric.MetricParams.VALUE.key to agent.name,
                        Metric.MetricParams.STATUS.key to installPlan::class.simpleName.orEmpty()
                    )
                )
            }
        } catch (ex: Exception) {
            metrics.collect(
                Metric.MetricID.ACP_AGENT_INSTALL_FAILED,
                mapOf(
                    Metric.MetricParams.ROUTE.key to "acp",
                    Metric.MetricParams.REGISTRY_ID.key to agent.id,
                    Metric.MetricParams.VALUE.key to agent.name,
                    Metric.MetricParams.ERROR.key to (ex.message ?: ex.javaClass.simpleName)
                )
            )
            throw ex
        }
    }

    private fun installBinaryAgent(
        agent: AcpRegistryAgent,
        installPlan: AcpInstallPlan.Binary,
        platformKey: String?,
    ): PluginSettingsState.AcpAgentConfig {
        // Keeps the directory layout fixed when the platform is unknown; this segment still goes
        // through resolveChild.
        val effectivePlatformKey = platformKey ?: "unknown-platform"
        // The absolute, normalized root lets the parent and prefix checks below compare like with
        // like.
        val installRoot = AcpRegistrySupport.installRoot().toAbsolutePath().normalize()
        // Builds the path root/<id>/<version or "latest">/<platform>, one checked segment at a
        // time, so an id or version such as "../x" or "a/b" is rejected.
        val agentRoot = resolveChild(
            resolveChild(
                resolveChild(installRoot, agent.id),
                agent.version.ifBlank { "latest" }
            ),
            effectivePlatformKey
        )
        // After normalizing, ".." segments are collapsed, so a command that climbs out of
        // agentRoot fails the startsWith check.
        val commandPath = agentRoot.resolve(AcpRegistrySupport.relativeCommandPath(installPlan.command)).normalize()
        // Equality is also refused, so an empty or "." command cannot point at the directory
        // itself.
        if (!commandPath.startsWith(agentRoot) || commandPath == agentRoot) {
            throw IllegalStateException("ACP agent command path is outside its install directory: ${installPlan.command}")
        }

        // An existing binary is reused without downloading again. A version or platform change
        // gives a new directory, so it downloads fresh.
        if (!Files.exists(commandPath)) {
            downloadAndExtract(installPlan.archiveUrl, agentRoot)
            // The archive can unpack without error but lack the expected file, for example when it
            // is nested one folder deeper.
            if (!Files.exists(commandPath)) {
                throw IllegalStateException("Installed ACP agent binary was not found: $commandPath")
            }
            // Archives may not keep the executable bit, so it is set for the owner only.
            commandPath.toFile().setExecutable(true, true)
        }

        return PluginSettingsState.AcpAgentConfig(
            id = "registry:${agent.id}",
            name = agent.name,
            command = AcpRegistrySupport.joinCommandLine(
                buildList {
                    add(commandPath.toString())
                    addAll(installPlan.args)
                }
            ),
            workingDirectory = agentRoot.toString(),
            registryId = agent.id,
            iconUrl = agent.icon,
        )
    }

    private fun downloadAndExtract(archiveUrl: String, installDir: Path) {
        // The suffix only labels the temp file; the check on archiveUrl below picks the extractor.
        val archivePath = Files.createTempFile("cod3-acp-", archiveSuffix(archiveUrl))
        try {
            // Clears a partial or stale install first, so files from an earlier version do not mix
            // with the new ones.
            if (Files.exists(installDir)) {
                deleteRecursively(installDir)
            }
            Files.createDirectories(installDir)

            HttpRequests.request(archiveUrl)
                .productNameAsUserAgent()
                .saveToFile(archivePath.toFile(), null)

            // Anything that does not end in ".zip", including ".tar.gz", is handed to the tar
            // extractor.
            if (archiveUrl.endsWith(".zip")) {
                Decompressor.Zip(archivePath).extract(installDir)
            } else {
                Decompressor.Tar(archivePath).extract(installDir)
            }
        } catch (ex: Exception) {
            logger.warn("Failed to install ACP agent from $archiveUrl", ex)
            // Removes half-extracted files, so the next attempt starts from an empty directory and
            // does not find a broken binary.
            deleteRecursively(installDir)
            throw ex
        } finally {
            // The downloaded archive is always removed, whether extraction worked or not.
            Files.deleteIfExists(archivePath)
        }
    }


    private fun deleteRecursively(path: Path) {
        // A missing path is a no-op, because Files.walk would throw on it.
        if (!Files.exists(path)) {
            return
        }
        // Children are sorted before their parents so directories are empty when deleted
        Files.walk(path).use { stream ->
            stream
                .sorted(java.util.Comparator.reverseOrder())
                .forEach { Files.deleteIfExists(it) }
        }
    }

    private fun resolveChild(parent: Path, name: String): Path {
        val child = parent.resolve(name).normalize()
        // A name is accepted only if it adds exactly one level under the parent. "..", "", "." or
        // "a/b" all fail, since their normalized parent differs.
        if (child.parent != parent) {
            throw IllegalStateException("Invalid ACP agent install path segment: $name")
        }
        return child
    }

    private fun archiveSuffix(archiveUrl: String): String {
        return when {
            // Checked before ".zip"; an unrecognized URL such as one ending in ".tgz" gets
            // ".archive".
            archiveUrl.endsWith(".tar.gz") -> ".tar.gz"
            archiveUrl.endsWith(".zip") -> ".zip"
            else -> ".archive"
        }
    }
}
