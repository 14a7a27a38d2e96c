/*
 * AudioPreference transform that holds a Float fixed at construction and returns what an onCreate
 * helper builds from that value and the preference.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.media.AudioPreference

class AudioSettingsActivityExternalSyntheticLambda16(@JvmField val value: Float) : Function1<AudioPreference, AudioPreference> {

    override fun invoke(preference: AudioPreference): AudioPreference {
        return AudioSettingsActivity.`onCreate$lambda$16$lambda$15`(value, preference)
    }
}
