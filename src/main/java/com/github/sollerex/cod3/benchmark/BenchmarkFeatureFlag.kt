/*
 * Benchmark mode is on if any one source enables it: the stored plugin setting, the system
 * property or the environment variable. Each is checked again on every access, and only "true" in
 * any letter case counts as on.
 */
package com.github.sollerex.cod3.benchmark

import com.github.sollerex.cod3.settings.PluginSettingsState

object BenchmarkFeatureFlag {
    private const val SYSTEM_PROPERTY = "cod3.benchmark.enabled"
    private const val ENV_VARIABLE = "COD3_BENCHMARK_ENABLED"

    val isEnabled: Boolean
        get() = PluginSettingsState.getInstance().benchmarkModeEnabled ||
                System.getProperty(SYSTEM_PROPERTY)?.toBoolean() == true ||
                System.getenv(ENV_VARIABLE)?.toBoolean() == true
}
