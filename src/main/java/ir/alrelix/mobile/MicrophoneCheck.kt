/*
 * Runs a microphone loopback test on its own thread. It records mono 16-bit PCM at 48 kHz with the
 * platform voice effects set from an AudioPreference, can play each frame straight back, and
 * reports a 0..100 level and a status string through update. owned is polled before every frame
 * and before each message, so a check that has lost ownership ends without reporting. close only
 * clears flags and stops the devices to unblock the worker, and the worker's finally block
 * releases everything.
 */
package ir.alrelix.mobile

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import ir.alrelix.mobile.media.AudioPreference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

internal class MicrophoneCheck(
    private val owned: () -> Boolean,
    private val update: (Int, String) -> Unit
) : AutoCloseable {
    /**
     * Written by the worker thread and read by close on the caller's thread, hence volatile.
     */
    @Volatile private var record: AudioRecord? = null
    @Volatile private var output: AudioTrack? = null
    /**
     * Toggled from outside while running; the loop reads it once per frame to start or pause
     * playback.
     */
    @Volatile var hear: Boolean = false
    private val running = AtomicBoolean(false)
    val active: Boolean get() = running.get()

    fun start(preference: AudioPreference) {
        // A second start while a check is running throws IllegalStateException instead of opening
        // a second recorder.
        check(running.compareAndSet(false, true))
        Thread {
            val effects = mutableListOf<AudioEffect>()
            // Stays true unless a catch clears it; finally uses it to choose between the stopped
            // message and silence.
            var userStopped = true
            try {
                val format = AudioFormat.CHANNEL_IN_MONO
                val encoding = AudioFormat.ENCODING_PCM_16BIT
                val minimum = AudioRecord.getMinBufferSize(48_000, format, encoding)
                check(minimum > 0)
                // The buffer is at least 7680 bytes, which is 3840 16-bit samples or 80 ms at 48
                // kHz.
                record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    48_000,
                    format,
                    encoding,
                    minimum.coerceAtLeast(7680)
                )
                check(record!!.state == AudioRecord.STATE_INITIALIZED)
                // Each created effect goes into effects even when disabled so finally can release
                // it; a null from create adds nothing.
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor.create(record!!.audioSessionId)?.also {
                        effects.add(it)
                        it.enabled = preference.noiseSuppression
                    }
                }
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler.create(record!!.audioSessionId)?.also {
                        effects.add(it)
                        it.enabled = preference.echoCancellation
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    AutomaticGainControl.create(record!!.audioSessionId)?.also {
                        effects.add(it)
                        it.enabled = preference.autoGainControl
                    }
                }
                output = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(48_000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(encoding)
                        .build())
                    .setBufferSizeInBytes(maxOf(7680, AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_MONO, encoding)))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                check(output!!.state == AudioTrack.STATE_INITIALIZED)
                output!!.setVolume(0.25f)
                // close may run while the devices are being built; returning here skips recording,
                // and finally still releases them.
                if (!running.get() || !owned()) return@Thread
                record!!.startRecording()
                check(record!!.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                // 960 samples is 20 ms at 48 kHz, so a level update every 5 frames comes about
                // every 100 ms, and the deadline ends the check after 30 s.
                val frame = ShortArray(960)
                val deadline = SystemClock.elapsedRealtime() + 30_000L
                var outputActive = false
                var frames = 0
                while (running.get() && owned() && SystemClock.elapsedRealtime() < deadline) {
                    val read = record!!.read(frame, 0, frame.size)
                    // close stops the recorder to unblock read, and this break keeps that
                    // interrupted read from reaching the check below.
                    if (!running.get()) break
                    check(read > 0)
                    if (hear) {
                        if (!outputActive) {
                            output!!.play()
                            outputActive = true
                        }
                        check(output!!.write(frame, 0, read) > 0)
                    } else if (outputActive) {
                        output!!.pause()
                        output!!.flush()
                        outputActive = false
                    }
                    frames++
                    if (frames % 5 == 0) {
                        var sum = 0.0
                        for (index in 0 until read) sum += frame[index].toDouble() * frame[index].toDouble()
                        // Example: every sample at 3277 gives rms 0.1 and db -20, so the level is
                        // (40 / 60) * 100, which truncates to 66; silence is floored to -100 dB
                        // and clamps to 0.
                        val rms = sqrt(sum / read) / 32768.0
                        val db = 20.0 * log10(rms.coerceAtLeast(0.00001))
                        // Maps -60..0 dBFS onto a 0..100 level
                        update(((db + 60.0) / 60.0 * 100).toInt().coerceIn(0, 100), "Microphone active")
                    }
                }
            } catch (_: SecurityException) {
                userStopped = false
                if (running.get() && owned()) update(0, "Microphone permission was revoked.")
            } catch (_: Exception) {
                userStopped = false
                if (running.get() && owned()) update(0, "Microphone unavailable. Check permission or another app using it.")
            } finally {
                // Cleared first so a later start can pass its compareAndSet; effects are released
                // before the recorder that owns their session.
                running.set(false)
                effects.forEach { it.release() }
                record?.let { runCatching { it.stop() }; it.release() }
                record = null
                output?.let { runCatching { it.stop() }; it.release() }
                output = null
                // Only a normal exit (stop, deadline or early return) reports this; error paths
                // have already posted their own message.
                if (userStopped && owned()) update(0, "Microphone check stopped")
            }
        }.apply {
            name = "ZandMicrophoneCheck"
            start()
        }
    }

    /**
     * Nothing is released here; stopping and pausing unblock the worker, whose finally does the
     * release, and runCatching absorbs stops in an invalid state.
     */
    override fun close() {
        running.set(false)
        hear = false
        record?.let { runCatching { it.stop() } }
        output?.let { runCatching { it.pause() } }
    }
}
