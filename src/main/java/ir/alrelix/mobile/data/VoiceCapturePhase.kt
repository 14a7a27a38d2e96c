/*
 * Lifecycle stages of a voice recording capture, including failure.
 */
package ir.alrelix.mobile.data

enum class VoiceCapturePhase { IDLE, STARTING, RECORDING, STOPPING, FAILED }
