package com.amplitude.api

import android.view.View
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.amplitude.android.sessionreplay.config.RecordLogOptions
import com.amplitude.core.ServerZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The SessionReplayMiddleware middleware enables Session Replay on your Android app.
 */
class SessionReplayMiddleware(
    private val amplitude: AmplitudeClient,
    private val configuration: SessionReplay.Configuration,
    private val logger: AmplitudeLog? = AmplitudeLog.getLogger()
) : MiddlewareExtended {

    /**
     * The SessionReplayMiddleware middleware enables Session Replay on your Android app.
     *
     * @param amplitude The [AmplitudeClient] instance to be used for Session Replay
     * @param sampleRate The sample rate for Session Replay
     * @param enableRemoteConfig Whether remote configuration is enabled
     * @param bandwidthLimitBytes The bandwidth limit, in bytes
     * @param storageLimitMB The storage limit, in megabytes
     * @param logger AmplitudeLog to log errors
     * @param privacyConfig The [PrivacyConfig] to be used
     * @param autoStart Default is true and session replay will start automatically. false will require manual start
     * @param recordLogOptions Configuration for capturing Logcat logs
     * @param captureWebViews Configuration to capture Webview content
     */
    @Deprecated("Pass capture options in a SessionReplay.Configuration instead.")
    constructor(
        amplitude: AmplitudeClient,
        sampleRate: Number = 0.0,
        enableRemoteConfig: Boolean = true,
        bandwidthLimitBytes: Int? = null,
        storageLimitMB: Int? = null,
        logger: AmplitudeLog? = AmplitudeLog.getLogger(),
        privacyConfig: PrivacyConfig = PrivacyConfig(),
        autoStart: Boolean = true,
        recordLogOptions: RecordLogOptions = RecordLogOptions(),
        captureWebViews: Boolean = false,
    ) : this(
        amplitude = amplitude,
        configuration = SessionReplay.Configuration {
            // The Number is widened to Double, for example an Int 1 becomes 1.0.
            this.sampleRate = sampleRate.toDouble()
            this.enableRemoteConfig = enableRemoteConfig
            this.bandwidthLimitBytes = bandwidthLimitBytes
            this.storageLimitMB = storageLimitMB
            this.privacyConfig = privacyConfig
            this.autoStart = autoStart
            this.recordLogOptions = recordLogOptions
            this.captureWebViews = captureWebViews
        },
        logger = logger
    )

    /**
     * Built once at construction, from the client's apiKey, context, deviceId and sessionId as
     * they are then. Later id changes arrive only through run.
     */
    private val sessionReplay: SessionReplay = let {
        logger?.d(TAG, "[init] sessionId=${amplitude.sessionId} deviceId=${amplitude.deviceId}")

        SessionReplay(
            apiKey = amplitude.apiKey,
            context = amplitude.context,
            initialDeviceId = amplitude.deviceId,
            initialSessionId = amplitude.sessionId,
            configuration = SessionReplay.Configuration(configuration) {
                // The client's optOut is read once, here. Later changes reach the replay only
                // through the optOut property below.
                this.optOut = amplitude.optOut
                // This is assigned even when the logger is null, so it overrides any logger set in
                // the passed configuration.
                this.logger = this@SessionReplayMiddleware.logger?.let { MiddlewareLogger(it, TAG) }

                // Every zone other than US maps to EU.
                serverZone = if (amplitude.serverZone == AmplitudeServerZone.US) {
                    ServerZone.US
                } else {
                    ServerZone.EU
                }

                // This fixed value overrides any library set in the passed configuration.
                library = "middleware-session-replay-android/1.0.0-beta.2"
            }
        )
    }

    override fun run(payload: MiddlewarePayload, next: MiddlewareNext) {
        val deviceId = payload.event.opt("device_id") as? String
        // Only a Long counts. A session_id stored under another numeric type reads as null here,
        // and the event gets no replay properties.
        val sessionId = payload.event.opt("session_id") as? Long
        if (deviceId != null && sessionId != null) {
            // Called on every event so the replay follows session and device changes made after
            // construction.
            sessionReplay.setSessionAndDeviceId(sessionId, deviceId)
            // A missing event_properties key starts from an empty map, so the replay properties
            // are still added.
            val eventProperties: Map<String, Any> = if (payload.event.opt("event_properties") == null) {
                mutableMapOf()
            } else {
                (payload.event.opt("event_properties") as JSONObject).toMap()
            }

            // add session replay event properties to payload
            val sessionReplayEventProperties = sessionReplay.getSessionReplayProperties()
            // Replay properties come second in the map sum, so on a shared key they replace the
            // event's own value.
            payload.event.put(
                "event_properties",
                JSONObject(eventProperties + sessionReplayEventProperties)
            )
        } else {
            // The event is still passed on without replay properties. With both ids missing the
            // message reads "Session replay requires `deviceId` and `sessionId`."
            logger?.e(
                TAG,
                buildString {
                    append("Session replay requires")
                    if (deviceId == null) {
                        append(" `deviceId`")
                    }
                    if (deviceId == null && sessionId == null) {
                        append(" and")
                    }
                    if (sessionId == null) {
                        append(" `sessionId`")
                    }
                    append(".")
                }
            )
        }
        // Always called, so a missing id never stops the event.
        return next.run(payload)
    }

    /**
     * Flush the session replay.
     */
    fun flush() {
        sessionReplay.flush()
    }

    @Throws(JSONException::class)
    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith {
        when (val value = get(it)) {
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            else -> value
        }
    }

    @Throws(JSONException::class)
    private fun JSONArray.toList(): List<Any> = (0 until length()).map {
        when (val value = get(it)) {
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            else -> value
        }
    }

    /**
     * Get or set the current PrivacyConfig, which is used to configure the masking and blocking of the session replay.
     */
    var privacyConfig: PrivacyConfig
        get() = sessionReplay.privacyConfig
        set(newConfig) {
            sessionReplay.privacyConfig = newConfig
        }

    /**
     * Get or set the current OptOut status, which is used to opt out of session replay.
     */
    var optOut: Boolean
        get() = sessionReplay.optOut
        set(value) {
            sessionReplay.optOut = value
        }

    /**
     * Start the session replay
     */
    fun start() {
        sessionReplay.start()
    }

    /**
     * Stop the session replay
     */
    fun stop() {
        sessionReplay.stop()
    }

    /**
     * Record log
     */
    fun recordLog(
        level: RecordLogLevel,
        message: String?,
        timestamp: Long = System.currentTimeMillis()
    ) {
        sessionReplay.recordLog(level, message, timestamp)
    }

    companion object {
        private const val TAG = "SessionReplayMiddleware"

        /**
         * Link to a view to mask it.
         *
         * @param view the target view.
         */
        fun mask(view: View) {
            SessionReplay.mask(view)
        }

        /**
         * Link to a view to unmask it.
         *
         * @param view the target view.
         */
        fun unmask(view: View) {
            SessionReplay.unmask(view)
        }

        /**
         * Link to a view to block it.
         *
         * @param view the target view.
         */
        fun block(view: View) {
            SessionReplay.block(view)
        }

    }
}

/**
 * This lets callers write SessionReplayMiddleware(amplitude) { ... } with a trailing configuration
 * block.
 */
fun SessionReplayMiddleware(
    amplitude: AmplitudeClient,
    logger: AmplitudeLog? = AmplitudeLog.getLogger(),
    configure: SessionReplay.Configuration.() -> Unit,
): SessionReplayMiddleware = SessionReplayMiddleware(
    amplitude = amplitude,
    configuration = SessionReplay.Configuration(configure),
    logger = logger,
)
