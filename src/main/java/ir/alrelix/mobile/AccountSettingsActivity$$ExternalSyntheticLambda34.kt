/*
 * Runnable that calls render$lambda$7 with the captured activity each time it runs.
 */
package ir.alrelix.mobile

class `AccountSettingsActivity$$ExternalSyntheticLambda34`(@JvmField val `f$0`: AccountSettingsActivity) : Runnable {
    override fun run() {
        AccountSettingsActivity.`render$lambda$7`(`f$0`)
    }
}
