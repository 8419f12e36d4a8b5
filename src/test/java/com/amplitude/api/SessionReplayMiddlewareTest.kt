/*
 * Robolectric tests that push events through the middleware with the pass helper and check the
 * replay id that next receives. Flush output and warnings are read back from Android's log under
 * the SessionReplayMiddleware tag, which ShadowLog captures. Every middleware wraps one client
 * with ids "d" and 5, so a tagged event is expected to carry "d/5".
 */
package com.amplitude.api

import android.view.View
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionReplayMiddlewareTest {
    /**
     * JUnit makes a new test instance for each test, so a change to serverZone or optOut made in
     * one test does not reach the others.
     */
    private val client = AmplitudeClient(RuntimeEnvironment.getApplication(), "key").apply {
        deviceId = "d"
        sessionId = 5L
    }
    /**
     * The library value expected in every flush line, even when a given Configuration sets library
     * to "x".
     */
    private val library = "middleware-session-replay-android/1.0.0-beta.2"

    /**
     * Configuration defaults sampleRate to 0.0, which would never tag an event, so the helper sets
     * 1.0. configure runs afterwards and can override it.
     */
    private fun middleware(configure: SessionReplay.Configuration.() -> Unit = {}) =
        SessionReplayMiddleware(client) { sampleRate = 1.0; configure() }

    /**
     * mapOf keeps the last value for a repeated key, so the given pairs replace the default ids.
     */
    private fun event(vararg pairs: Pair<String, Any>) =
        JSONObject(mapOf("device_id" to "d", "session_id" to 5L, *pairs))

    /** Returns the event that next received, and its replay id or null. */
    private fun SessionReplayMiddleware.pass(event: JSONObject = event()): Pair<JSONObject, Any?> {
        var passed: JSONObject? = null
        // If next is never called, passed stays null and the !! below fails the test.
        run(MiddlewarePayload(event)) { passed = it.event }
        // The id is null both when the event has no event_properties and when that object lacks
        // the key.
        return passed!! to passed!!.optJSONObject("event_properties")?.opt("Session Replay ID")
    }

    private fun logs() = ShadowLog.getLogsForTag("SessionReplayMiddleware").map { it.msg }

    @Test
    fun createsFromClientInEachForm() {
        // The EU zone set on the client is expected to show up in the flush line.
        client.serverZone = AmplitudeServerZone.EU
        SessionReplayMiddleware(client, SessionReplay.Configuration { library = "x" }).flush()
        // The supplied library "x" is expected to be replaced by the middleware's own value.
        assertEquals("flush: 0 log lines, apiKey=key, serverZone=EU, library=$library", logs().last())
        @Suppress("DEPRECATION")
        assertEquals("d/5", SessionReplayMiddleware(client, sampleRate = 1).pass().second)
        assertEquals("d/5", middleware().pass().second)
    }

    @Test
    fun readsClientOptOutOnceAndNullLoggerWins() {
        // optOut is true at construction and false afterwards. The middleware is still expected to
        // be opted out, so it reads the client only once.
        client.optOut = true
        // The explicit null logger is expected to override the one set in configure, so flush
        // writes nothing to the log.
        val middleware = SessionReplayMiddleware(client, logger = null) {
            sampleRate = 1.0
            logger = MiddlewareLogger(AmplitudeLog.getLogger(), "SessionReplayMiddleware")
        }
        client.optOut = false
        assertTrue(middleware.optOut)
        assertEquals(null, middleware.pass().second)
        middleware.flush()
        assertTrue(logs().isEmpty())
    }

    @Test
    fun tagsEventsAndFollowsIds() {
        val middleware = middleware()
        // The nested object and array check that the rest of event_properties survives tagging,
        // while the event's own "Session Replay ID" is expected to be overwritten.
        val own = JSONObject("""{"a":1,"n":{"b":[1,{"c":2}]},"Session Replay ID":"own"}""")
        val (passed, id) = middleware.pass(
            event("event_properties" to own, "device_id" to "e", "session_id" to 7L)
        )
        // The event's ids "e"/7 are expected to win over the client's "d"/5.
        assertEquals("e/7", id)
        assertEquals(1, passed.getJSONObject("event_properties").getInt("a"))
        assertEquals(2, passed.getJSONObject("event_properties").getJSONObject("n")
            .getJSONArray("b").getJSONObject(1).getInt("c"))
    }

    @Test
    fun eventWithoutIdsIsPassedOnUntagged() {
        val middleware = middleware()
        val cases = listOf(
            JSONObject() to "`deviceId` and `sessionId`",
            JSONObject().put("session_id", 5L) to "`deviceId`",
            JSONObject().put("device_id", "d") to "`sessionId`",
            event("session_id" to 5) to "`sessionId`",
        )
        // The last case replaces 5L with the Int 5, and it is expected to count as a missing
        // sessionId.
        for ((event, missing) in cases) {
            val (passed, id) = middleware.pass(event)
            // An untagged event is expected to reach next as the same object, not a copy.
            assertSame(event, passed)
            assertEquals(null, id)
            assertEquals("Session replay requires $missing.", logs().last())
        }
    }

    @Test
    fun recordsLogsAndFlushes() {
        val middleware = middleware()
        middleware.recordLog(RecordLogLevel.INFO, "line")
        middleware.flush()
        middleware.flush()
        // flush clears the buffered lines, so the second flush reports 0. drop(1) skips the one
        // line logged before the flushes.
        assertEquals(
            listOf(1, 0).map { "flush: $it log lines, apiKey=key, serverZone=US, library=$library" },
            logs().drop(1),
        )
    }

    @Test
    fun replacesPrivacyConfig() {
        val middleware = middleware()
        val config = PrivacyConfig()
        middleware.privacyConfig = config
        assertSame(config, middleware.privacyConfig)
    }

    @Test
    fun switchesOptOut() {
        val middleware = middleware()
        middleware.optOut = true
        assertTrue(middleware.optOut)
        assertEquals(null, middleware.pass().second)
    }

    @Test
    fun startsAndStopsByHand() {
        // With autoStart off, nothing records until start. The log line recorded here is dropped,
        // and the final flush reports 0 lines.
        val middleware = middleware { autoStart = false }
        middleware.recordLog(RecordLogLevel.INFO, "dropped")
        assertEquals(null, middleware.pass().second)
        middleware.start()
        assertEquals("d/5", middleware.pass().second)
        middleware.stop()
        assertEquals(null, middleware.pass().second)
        middleware.flush()
        assertTrue(logs().last().startsWith("flush: 0 log lines"))
    }

    @Test
    fun marksViewPrivacy() {
        val view = View(RuntimeEnvironment.getApplication())
        // Each call overwrites the same view's entry in viewPrivacy, so only the latest mark is
        // expected.
        SessionReplayMiddleware.mask(view)
        assertEquals("mask", SessionReplay.viewPrivacy[view])
        SessionReplayMiddleware.unmask(view)
        assertEquals("unmask", SessionReplay.viewPrivacy[view])
        SessionReplayMiddleware.block(view)
        assertEquals("block", SessionReplay.viewPrivacy[view])
    }
}
