/*
 * Runnable that defers closeDraftLambda48 on the captured dialog until it is run.
 */
package ir.alrelix.mobile

import android.app.Dialog

class CloseDraftRunnable48(private val dialog: Dialog) : Runnable {
    override fun run() = closeDraftLambda48(dialog)
}
