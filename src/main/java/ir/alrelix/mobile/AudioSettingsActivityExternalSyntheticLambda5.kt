/*
 * Stateless AudioPreference transform: each preference goes to an updatePeople helper, and the
 * preference that helper returns is handed back.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.media.AudioPreference

class AudioSettingsActivityExternalSyntheticLambda5 : Function1<AudioPreference, AudioPreference> {

    override fun invoke(preference: AudioPreference): AudioPreference {
        return AudioSettingsActivity.`updatePeople$lambda$37$lambda$36`(preference)
    }
}
