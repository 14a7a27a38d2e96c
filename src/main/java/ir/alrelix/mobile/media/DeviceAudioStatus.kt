package ir.alrelix.mobile.media

/**
 * Device audio mixed into the microphone while the screen is shared: OFF when not wanted or not
 * sharing, STARTING until the mixer delivers its first buffer, ACTIVE while it mixes, PAUSED while
 * the microphone may not publish, RECONNECTING while the room is not connected, and UNAVAILABLE when
 * it cannot run (API level, missing microphone or projection, mixer failure or stall).
 */
enum class DeviceAudioStatus { OFF, STARTING, ACTIVE, PAUSED, RECONNECTING, UNAVAILABLE }
