/*
 * Keeps one dialog and, when run, hands it to ConnectedActivity.`form$lambda$266`.
 */
package ir.alrelix.mobile

import android.app.Dialog

class `ConnectedActivity$$ExternalSyntheticLambda1`(
    @JvmField val dialog: Dialog
) : Runnable {
    override fun run() {
        ConnectedActivity.`form$lambda$266`(dialog)
    }
}
