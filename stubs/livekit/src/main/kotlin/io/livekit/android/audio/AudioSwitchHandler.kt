// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

/** The room's audio routes, through Twilio's AudioSwitch while the room is connected. */
class AudioSwitchHandler internal constructor(private val context: Context) {
    var loggingEnabled = false
        set(value) {
            field = value
            audioSwitch?.loggingEnabled = value
        }
    private var audioSwitch: AudioSwitch? = null
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }

    internal fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context, loggingEnabled = loggingEnabled).apply {
            start { devices, selected -> listeners.forEach { it(devices, selected) } }
            activate()
        }
    }

    internal fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
