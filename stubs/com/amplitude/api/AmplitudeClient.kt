// Stand-in for the analytics client that runs the middleware: only the members that the project
// calls. It logs no events and holds no middleware; the caller does the client's part.
package com.amplitude.api

import android.content.Context
import android.util.Log
import org.json.JSONObject

class AmplitudeClient(val context: Context, val apiKey: String) {
    var deviceId: String? = null
    var sessionId: Long = -1
    var optOut: Boolean = false
    var serverZone: AmplitudeServerZone = AmplitudeServerZone.US
}

enum class AmplitudeServerZone { US, EU }

class AmplitudeLog private constructor() {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    companion object {
        private val logger = AmplitudeLog()

        fun getLogger(): AmplitudeLog = logger
    }
}

class MiddlewarePayload(val event: JSONObject)

fun interface MiddlewareNext {
    fun run(payload: MiddlewarePayload)
}

interface MiddlewareExtended {
    fun run(payload: MiddlewarePayload, next: MiddlewareNext)
}
