/*
 * Runnable that passes its captured Dialog to AccountSettingsActivity.ask$lambda$72 when run.
 */
package ir.alrelix.mobile

import android.app.Dialog

class `AccountSettingsActivity$$ExternalSyntheticLambda12`(@JvmField val `f$0`: Dialog) : Runnable {
    override fun run() {
        AccountSettingsActivity.`ask$lambda$72`(`f$0`)
    }
}
