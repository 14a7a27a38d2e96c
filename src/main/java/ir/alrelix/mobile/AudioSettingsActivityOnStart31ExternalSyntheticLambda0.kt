/*
 * Runnable that asks the OnStart31 companion to refresh routes for the captured activity.
 */
package ir.alrelix.mobile

class AudioSettingsActivityOnStart31ExternalSyntheticLambda0(@JvmField val activity: AudioSettingsActivity) : Runnable {

    override fun run() {
        AudioSettingsActivityOnStart31.refreshRoutes(activity)
    }
}
