/*
 * Runnable that calls render$lambda$8 with the captured activity each time it runs.
 */
package ir.alrelix.mobile

class `AccountSettingsActivity$$ExternalSyntheticLambda35`(@JvmField val `f$0`: AccountSettingsActivity) : Runnable {
    override fun run() {
        AccountSettingsActivity.`render$lambda$8`(`f$0`)
    }
}
