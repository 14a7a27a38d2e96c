/*
 * Runnable that calls update$lambda$76 with the captured activity each time it runs.
 */
package ir.alrelix.mobile

class `AccountSettingsActivity$$ExternalSyntheticLambda16`(@JvmField val `f$0`: AccountSettingsActivity) : Runnable {
    override fun run() {
        AccountSettingsActivity.`update$lambda$76`(`f$0`)
    }
}
