/*
 * Keeps the activity's audio-device change listener attached to whichever NativeMediaEngine is
 * current. Each emitted engine triggers four steps: detach the old listener from the previous
 * routeEngine's room, store the new engine, register a fresh listener on the new room if there is
 * one, then refresh routes and people. Device changes hop to the UI thread and refresh routes only
 * while the activity still passes owns().
 */
package ir.alrelix.mobile

import com.twilio.audioswitch.AudioDevice

import ir.alrelix.mobile.media.NativeMediaEngine

import kotlinx.coroutines.flow.FlowCollector

internal class AudioSettingsActivityOnStart31(private val activity: AudioSettingsActivity) : FlowCollector<NativeMediaEngine?> {

    override suspend fun emit(nativeMediaEngine: NativeMediaEngine?) {
        // Move the device-change listener from the previous engine's room to the new one.
        val function2 = activity.listener
        if (function2 != null) {
            activity.routeEngine?.room?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(function2)
        }
        // This must come after the unregister above, because that step reads the previous
        // routeEngine; a null engine leaves no listener registered.
        activity.routeEngine = nativeMediaEngine
        activity.listener = AudioSettingsActivityOnStart31ExternalSyntheticLambda1(activity)
        val function22 = activity.listener
        if (function22 != null && nativeMediaEngine != null) {
            nativeMediaEngine.room?.audioSwitchHandler?.registerAudioDeviceChangeListener(function22)
        }
        activity.updateRoutes()
        activity.updatePeople()
    }

    internal companion object {

        @JvmStatic
        fun onAudioDevicesChanged(activity: AudioSettingsActivity, devices: List<AudioDevice>, selected: AudioDevice?) {
            // The device list and the selected device are ignored; updateRoutes re-reads the state
            // itself on the UI thread.
            activity.runOnUiThread(AudioSettingsActivityOnStart31ExternalSyntheticLambda0(activity))
        }

        @JvmStatic
        fun refreshRoutes(activity: AudioSettingsActivity) {
            if (activity.owns()) {
                activity.updateRoutes()
            }
        }
    }
}
