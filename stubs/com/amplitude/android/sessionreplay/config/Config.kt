// Stand-in for the session replay recorder's options: nothing reads a member of them.
package com.amplitude.android.sessionreplay.config

class PrivacyConfig

class RecordLogOptions

enum class RecordLogLevel { DEBUG, INFO, WARN, ERROR }
