/*
 * Runnable that calls render$lambda$14 with the captured activity each time it runs.
 */
package ir.alrelix.mobile

class `AccountSettingsActivity$$ExternalSyntheticLambda38`(@JvmField val `f$0`: AccountSettingsActivity) : Runnable {
    override fun run() {
        AccountSettingsActivity.`render$lambda$14`(`f$0`)
    }
}
