/*
 * Runnable that calls an AudioSettingsActivity onCreate helper with the activity it captured.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda1(@JvmField val activity: AudioSettingsActivity) : Runnable {

    override fun run() {
        AudioSettingsActivity.`onCreate$lambda$18`(activity)
    }
}
