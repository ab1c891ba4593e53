/*
 * Defines one stored usage event: which event happened, when it happened, and a flat map of string
 * parameters whose keys come from MetricParams. MetricService creates these in collect and keeps
 * them in its persisted list, so every field stays mutable and has a default.
 */
package com.github.sollerex.cod3.services.metrics

/**
 * One recorded event. The timestamp is ISO-8601 (as written by [java.time.Instant.toString]), so
 * it parses back with Instant.parse. Every field has a default so the state serializer can build
 * it through a no-argument constructor.
 */
data class Metric(
    var id: MetricID = MetricID.ERROR,
    var timestamp: String = "",
    var params: Map<String, String> = emptyMap(),
) {
    /**
     * The event kinds a Metric can carry, passed as the id to MetricService.collect; code that
     * looks for an event matches on these constants.
     */
    enum class MetricID {
        ACP_AGENT_INSTALLED,
        ACP_AGENT_INSTALL_FAILED,
        ACP_AUTH_FAILED,
        ACP_AUTH_REQUIRED,
        ACP_AUTH_STARTED,
        ACP_AUTH_SUCCEEDED,
        ACP_PROMPT_FAILED,
        ACP_PROMPT_SENT,
        ACP_REGISTRY_FETCHED,
        ACP_REGISTRY_FETCH_FAILED,
        ACP_SESSION_CONTROLS_FAILED,
        ACP_SESSION_CONTROLS_LOADED,
        ACP_SESSION_CONTROL_CHANGED,
        ACP_SESSION_CONTROL_CHANGE_FAILED,
        ACP_SESSION_CREATED,
        ACP_SESSION_INVALIDATED,
        ACP_SESSION_REUSED,
        ACP_TOOL_CALL,
        CHAT_AGENT_MODE_CHANGED,
        CHAT_AUTO_CONTEXT_TOGGLED,
        CHAT_INTERRUPTED,
        CHAT_MESSAGE_SENT,
        CHAT_MODEL_CHANGED,
        CHAT_PLAN_RENDERED,
        CHAT_SETTINGS_OPENED,
        CHAT_TITLE_GENERATED,
        CHAT_TOOL_CALLED,
        COMPLETION_ACCEPTED,
        COMPLETION_FAILED,
        COMPLETION_REQUESTED,
        EDIT_APPLIED,
        EDIT_APPLY_ALL,
        EDIT_DISCARDED,
        EDIT_DISCARD_ALL,
        /**
         * Also the default id, so a Metric built without arguments reads as ERROR until its id is
         * set.
         */
        ERROR,
        INDEX_DELETE,
        INDEX_SEARCH,
        INDEX_SYNC,
        LLM_EVALUATION,
        LLM_REQUEST,
        LLM_RESPONSE,
        SETTINGS_CHAT_APPLY,
        SETTINGS_COMPLETION_APPLY,
        SETTINGS_GENERAL_APPLY,
        SETTINGS_INDEXING_APPLY,
        SETTINGS_METRICS_VIEWED,
        SETTINGS_MODELS_APPLY,
        SETTINGS_MODELS_REFRESH,
        SETTINGS_TOOLS_APPLY,
        TOOL_EXECUTED,
        TOOL_REQUESTED,
    }

    /**
     * Parameter names used as keys of [params].
     */
    enum class MetricParams(val key: String) {
        /**
         * The map holds the snake_case key strings, not the constant names, so callers pass and
         * look up MetricParams.X.key; for example DURATION_MS is stored under "duration_ms".
         */
        AGENT("agent"),
        ATTACHMENTS("attachments"),
        CHAT_ID("chat_id"),
        CHUNKS("chunks"),
        COUNT("count"),
        DURATION_MS("duration_ms"),
        /**
         * A parameter key, separate from the MetricID constant of the same name.
         */
        ERROR("error"),
        ITERATION("iteration"),
        LENGTH("length"),
        MODE("mode"),
        MODEL("model"),
        PROVIDER("provider"),
        REGISTRY_ID("registry_id"),
        RESULT_COUNT("result_count"),
        ROUTE("route"),
        SECTION("section"),
        STATUS("status"),
        TOOL_NAMES("tool_names"),
        VALUE("value"),
    }
}
