// Stand-in for the session replay recorder's server zone.
package com.amplitude.core

enum class ServerZone { US, EU }
