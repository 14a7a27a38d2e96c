/*
 * Runnable that calls an AudioSettingsActivity onCreate helper with its captured activity.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda19(@JvmField val activity: AudioSettingsActivity) : Runnable {

    override fun run() {
        AudioSettingsActivity.`onCreate$lambda$6`(activity)
    }
}
