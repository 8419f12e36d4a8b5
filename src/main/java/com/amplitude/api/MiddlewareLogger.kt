package com.amplitude.api

import com.amplitude.android.sessionreplay.Logger

/**
 * Passes the session replay's log lines to an [AmplitudeLog] under [tag].
 */
class MiddlewareLogger(private val logger: AmplitudeLog, private val tag: String) : Logger {
    override fun debug(message: String) {
        logger.d(tag, message)
    }
}
