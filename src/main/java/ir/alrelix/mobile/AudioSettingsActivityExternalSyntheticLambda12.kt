/*
 * Runnable that bundles an activity, a ScopedAudioRoute, a NativeMediaEngine, an AudioDevice and
 * an AudioSwitchHandler. When run, it forwards all five in that order to an AudioSettingsActivity
 * updateRoutes helper. Every field is set once, at construction.
 */
package ir.alrelix.mobile

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.audio.AudioSwitchHandler

import ir.alrelix.mobile.call.ScopedAudioRoute
import ir.alrelix.mobile.media.NativeMediaEngine

internal class AudioSettingsActivityExternalSyntheticLambda12(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val route: ScopedAudioRoute,
    @JvmField val engine: NativeMediaEngine,
    @JvmField val device: AudioDevice,
    @JvmField val handler: AudioSwitchHandler,
) : Runnable {

    override fun run() {
        AudioSettingsActivity.`updateRoutes$lambda$33`(activity, route, engine, device, handler)
    }
}
