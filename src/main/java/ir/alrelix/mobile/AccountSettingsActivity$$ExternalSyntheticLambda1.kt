/*
 * Runnable that passes the captured activity and SignedInDevice, unchanged and in that order, to
 * AccountSettingsActivity.devices$lambda$42 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.SignedInDevice

class `AccountSettingsActivity$$ExternalSyntheticLambda1`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: SignedInDevice) : Runnable {
    override fun run() {
        AccountSettingsActivity.`devices$lambda$42`(`f$0`, `f$1`)
    }
}
