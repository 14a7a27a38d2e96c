/*
 * Runnable that hands its stored dialog to closeDraftLambda20 when run.
 */
package ir.alrelix.mobile

import android.app.Dialog

class CloseDraftDismissRunnable(private val dialog: Dialog) : Runnable {
    override fun run() {
        closeDraftLambda20(dialog)
    }
}
