/*
 * Starts a background loop for each attached room. Once a second, while the room is connected, the
 * loop feeds the local participant's connection quality to a VoiceBitratePolicy. It then writes
 * the policy's bitrate as the ceiling of every encoding on the microphone sender. Data saver is
 * read once per attach and fixed into that loop's policy. The loop holds the room weakly and stops
 * on the first tick after the room is gone.
 */
package ir.alrelix.mobile.media

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import ir.alrelix.mobile.ZandStartup
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * AdaptiveVoice periodically adjusts the bitrate ceiling of the local microphone publication
 * according to the connection quality and the system data saver setting.
 */
object AdaptiveVoice {
    const val FULL_BITRATE = 192_000
    const val CONSTRAINED_BITRATE = 48_000
    const val DOWNGRADE_AFTER_MS = 4_000L
    const val RESTORE_AFTER_MS = 20_000L

    private const val TAG = "ZandVoice"
    private const val TICK_MS = 1_000L
    /**
     * Shared by every attached room, so several loops can run at once if attach is called more
     * than once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @JvmStatic
    fun attach(room: Room) {
        val saver = dataSaverOn(ZandStartup.app)
        val policy = VoiceBitratePolicy(saver)
        val ref = WeakReference(room)
        Log.i(TAG, "adaptive voice attached (data saver ${if (saver) "on" else "off"})")
        scope.launch {
            while (isActive) {
                val live = ref.get() ?: break
                // A failing tick is only logged, and the loop keeps polling.
                runCatching { tick(live, policy, System.currentTimeMillis()) }
                    .onFailure { Log.w(TAG, "voice bitrate check failed: ${it.message}") }
                delay(TICK_MS)
            }
        }
    }

    private fun tick(room: Room, policy: VoiceBitratePolicy, now: Long) {
        // While not connected the policy is not observed, so it sees no quality samples from that
        // time.
        if (room.state != Room.State.CONNECTED) return
        val local = room.localParticipant
        // The policy is fed before the microphone lookup, so it keeps tracking quality even when
        // no microphone is published.
        val transition = policy.observe(local.connectionQuality, now)
        if (transition != null) {
            Log.i(TAG, "voice bitrate ${policy.bitrate / 1000} kbps ($transition)")
        }
        val audio = local.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
            ?: return
        val sender = LiveKitSenders.sender(audio) ?: return
        val parameters = sender.parameters
        if (parameters == null || parameters.encodings.isEmpty()) return
        // Only an actual change is written, so a stable connection generates no parameter churn.
        if (parameters.encodings.all { it.maxBitrateBps == policy.bitrate }) return
        // For example, a policy bitrate of 48_000 sets every encoding to 48000 and logs "48 kbps".
        parameters.encodings.forEach { encoding -> encoding.maxBitrateBps = policy.bitrate }
        val accepted = sender.setParameters(parameters)
        Log.i(
            TAG,
            "microphone ceiling ${policy.bitrate / 1000} kbps" +
                if (accepted) "" else " (not accepted)"
        )
    }

    /**
     * A missing context or manager reads as data saver off.
     */
    private fun dataSaverOn(context: Context?): Boolean {
        val manager = context?.getSystemService(ConnectivityManager::class.java)
        return manager?.restrictBackgroundStatus ==
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }
}
