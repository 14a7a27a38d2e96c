/*
 * Device-change callback that receives the device list and the selected device, and forwards both
 * with the captured activity to the OnStart31 onAudioDevicesChanged handler.
 */
package ir.alrelix.mobile

import com.twilio.audioswitch.AudioDevice

class AudioSettingsActivityOnStart31ExternalSyntheticLambda1(@JvmField val activity: AudioSettingsActivity) : Function2<List<AudioDevice>, AudioDevice?, Unit> {

    override fun invoke(devices: List<AudioDevice>, selected: AudioDevice?) {
        return AudioSettingsActivityOnStart31.onAudioDevicesChanged(activity, devices, selected)
    }
}
