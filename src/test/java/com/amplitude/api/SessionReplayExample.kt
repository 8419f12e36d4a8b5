/*
 * Builds a client with fixed device and session ids and wraps it in a middleware that samples
 * every session. It then passes two events through run, printing what next receives, and finally
 * records one log line and flushes.
 */
package com.amplitude.api

import com.amplitude.android.sessionreplay.config.RecordLogLevel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the analytics client's part, passing two events through the middleware.
 */
@RunWith(RobolectricTestRunner::class)
class SessionReplayExample {
    @Test
    fun main() {
        val client = AmplitudeClient(RuntimeEnvironment.getApplication(), "example-api-key").apply {
            deviceId = "example-device"
            sessionId = System.currentTimeMillis()
        }
        val middleware = SessionReplayMiddleware(client) {
            // nextDouble() is always below 1.0, so with this rate every session is sampled and
            // tagged.
            sampleRate = 1.0
        }
        listOf(
            JSONObject().put("event_type", "Button Clicked")
                .put("event_properties", JSONObject().put("button", "buy")),
            JSONObject().put("event_type", "Screen Viewed"),
        ).forEach { event ->
            event.put("device_id", client.deviceId).put("session_id", client.sessionId)
            // Each event gets the client's ids just before, because an event with no device_id or
            // no Long session_id is passed on untagged.
            middleware.run(MiddlewarePayload(event)) { println("next: ${it.event}") }
        }
        middleware.recordLog(RecordLogLevel.INFO, "example log line")
        middleware.flush()
    }
}
