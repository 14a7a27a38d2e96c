/*
 * Runnable that forwards the captured activity and String to tabs$lambda$19 each time it runs.
 */
package ir.alrelix.mobile

class `AccountSettingsActivity$$ExternalSyntheticLambda11`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: String) : Runnable {
    override fun run() {
        AccountSettingsActivity.`tabs$lambda$19`(`f$0`, `f$1`)
    }
}
