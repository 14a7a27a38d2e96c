/*
 * No-argument function that calls an AudioSettingsActivity onCreate helper with its captured
 * activity.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda4(@JvmField val activity: AudioSettingsActivity) : Function0<Unit> {

    override fun invoke() {
        return AudioSettingsActivity.`onCreate$lambda$21`(activity)
    }
}
