/*
 * Wraps a checked flag captured at construction as a function that passes it, with each
 * AudioPreference, to an AudioSettingsActivity onCreate helper and returns that helper's result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.media.AudioPreference

class AudioSettingsActivityExternalSyntheticLambda0(@JvmField val checked: Boolean) : Function1<AudioPreference, AudioPreference> {

    override fun invoke(preference: AudioPreference): AudioPreference {
        return AudioSettingsActivity.`onCreate$lambda$10$lambda$9`(checked, preference)
    }
}
