package com.github.sollerex.cod3.services.metrics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import java.time.Instant

/**
 * Local usage metrics. Events are kept in the persisted state, so they survive restarts; nothing
 * is sent anywhere.
 */
@Service(Service.Level.APP)
@State(
    name = "Cod3Metrics",
    storages = [Storage("cod3-metrics.xml")]
)
class MetricService : PersistentStateComponent<MetricService.State> {

    /**
     * Every field has a default so the state serializer can build it through a no-argument
     * constructor.
     */
    data class State(
        var metrics: MutableList<Metric> = mutableListOf()
    )

    private val lock = Any()
    private var state = State()

    override fun getState(): State = synchronized(lock) { state.copy(metrics = state.metrics.toMutableList()) }

    override fun loadState(state: State) {
        synchronized(lock) {
            this.state = state
        }
    }

    /** Records one event stamped with the current time. */
    fun collect(id: Metric.MetricID, params: Map<String, String> = emptyMap()) {
        val metric = Metric(id = id, timestamp = Instant.now().toString(), params = params.toMap())
        synchronized(lock) { state.metrics.add(metric) }
    }

    /**
     * A snapshot in recording order, oldest first; later events do not change the returned list.
     */
    fun getMetrics(): List<Metric> = synchronized(lock) { state.metrics.toList() }

    fun clearData() {
        synchronized(lock) { state.metrics.clear() }
    }

    companion object {
        @JvmStatic
        fun getInstance(): MetricService =
            ApplicationManager.getApplication().getService(MetricService::class.java)

        /**
         * Metrics are application-wide, so every project gets the same instance.
         */
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project): MetricService = getInstance()
    }
}
