/*
 * Runnable that passes its captured activity to an AudioSettingsActivity updateRoutes helper when
 * run.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda10(@JvmField val activity: AudioSettingsActivity) : Runnable {

    override fun run() {
        AudioSettingsActivity.`updateRoutes$lambda$29`(activity)
    }
}
