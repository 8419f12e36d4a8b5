// Stand-in for the session replay recorder: it captures and uploads nothing. It keeps the ids,
// opt-out, privacy config, recording state and log lines that the middleware gives it, and
// computes from them the properties that the middleware reads.
package com.amplitude.android.sessionreplay

import android.content.Context
import android.view.View
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.amplitude.android.sessionreplay.config.RecordLogOptions
import com.amplitude.core.ServerZone
import java.util.WeakHashMap
import kotlin.random.Random

interface Logger {
    fun debug(message: String)
}

class SessionReplay(
    private val apiKey: String,
    context: Context,
    initialDeviceId: String?,
    initialSessionId: Long,
    private val configuration: Configuration,
) {
    private var deviceId = initialDeviceId
    private var sessionId = initialSessionId
    private var recording = configuration.autoStart
    private val logs = mutableListOf<String>()
    var optOut = configuration.optOut
    var privacyConfig = configuration.privacyConfig

    fun setSessionAndDeviceId(sessionId: Long, deviceId: String?) {
        this.sessionId = sessionId
        this.deviceId = deviceId
    }

    fun getSessionReplayProperties(): Map<String, Any> =
        if (recording && !optOut && Random(sessionId).nextDouble() < configuration.sampleRate) {
            mapOf("Session Replay ID" to "$deviceId/$sessionId")
        } else {
            emptyMap()
        }

    fun start() {
        recording = true
    }

    fun stop() {
        recording = false
    }

    fun recordLog(level: RecordLogLevel, message: String?, timestamp: Long) {
        if (recording && !optOut) logs += "$timestamp $level $message"
    }

    fun flush() {
        configuration.logger?.debug(
            "flush: ${logs.size} log lines, apiKey=$apiKey, " +
                "serverZone=${configuration.serverZone}, library=${configuration.library}"
        )
        logs.clear()
    }

    class Configuration private constructor(
        var sampleRate: Double = 0.0,
        var enableRemoteConfig: Boolean = true,
        var bandwidthLimitBytes: Int? = null,
        var storageLimitMB: Int? = null,
        var privacyConfig: PrivacyConfig = PrivacyConfig(),
        var autoStart: Boolean = true,
        var recordLogOptions: RecordLogOptions = RecordLogOptions(),
        var captureWebViews: Boolean = false,
        var optOut: Boolean = false,
        var logger: Logger? = null,
        var serverZone: ServerZone = ServerZone.US,
        var library: String = "",
    ) {
        constructor(configure: Configuration.() -> Unit) : this() {
            configure()
        }

        constructor(other: Configuration, configure: Configuration.() -> Unit) : this(
            other.sampleRate, other.enableRemoteConfig, other.bandwidthLimitBytes,
            other.storageLimitMB, other.privacyConfig, other.autoStart, other.recordLogOptions,
            other.captureWebViews, other.optOut, other.logger, other.serverZone, other.library,
        ) {
            configure()
        }
    }

    companion object {
        /** Each view's privacy, as a capture would read it: "mask", "unmask" or "block". */
        val viewPrivacy = WeakHashMap<View, String>()

        fun mask(view: View) {
            viewPrivacy[view] = "mask"
        }

        fun unmask(view: View) {
            viewPrivacy[view] = "unmask"
        }

        fun block(view: View) {
            viewPrivacy[view] = "block"
        }
    }
}
