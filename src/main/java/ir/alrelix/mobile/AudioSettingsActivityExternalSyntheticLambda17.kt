/*
 * AudioPreference transform that holds a checked flag fixed at construction and returns what an
 * onCreate helper builds from that flag and each preference.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.media.AudioPreference

class AudioSettingsActivityExternalSyntheticLambda17(@JvmField val checked: Boolean) : Function1<AudioPreference, AudioPreference> {

    override fun invoke(preference: AudioPreference): AudioPreference {
        return AudioSettingsActivity.`onCreate$lambda$12$lambda$11`(checked, preference)
    }
}
