/*
 * Gets a session through ensureSession and builds a snapshot of its controls inside runCatching,
 * so failures become a result rather than escaping. It records a loaded or failed metric, then
 * reports to the callback, which receives exactly one non-null argument.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.services.metrics.Metric

internal suspend fun AcpClientService.loadSessionControls(
    onComplete: (AcpSessionControlsSnapshot?, Throwable?) -> Unit,
    agentCommandOverride: String?,
    sessionRootOverride: String?,
) {
    val result = runCatching {
        val session = ensureSession(
            agentCommandOverride = agentCommandOverride,
            sessionRootOverride = sessionRootOverride
        )
        buildSessionControlsSnapshot(session)
    }
    result.getOrNull()?.let { snapshot ->
        recordAcpMetric(
            metricId = Metric.MetricID.ACP_SESSION_CONTROLS_LOADED,
            agentCommandOverride = agentCommandOverride,
            metricParams = mapOf(
                Metric.MetricParams.COUNT.key to
                    (listOfNotNull(snapshot.mode, snapshot.model).size + snapshot.configOptions.size).toString()
            )
        )
    }
    result.exceptionOrNull()?.let { throwable ->
        recordAcpMetric(
            metricId = Metric.MetricID.ACP_SESSION_CONTROLS_FAILED,
            agentCommandOverride = agentCommandOverride,
            metricParams = mapOf(Metric.MetricParams.ERROR.key to metricErrorValue(throwable))
        )
    }
    onComplete(result.getOrNull(), result.exceptionOrNull())
}
