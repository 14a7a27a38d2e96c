/*
 * Runnable that passes the captured dialog and activity to closeDraftLambda49 when run.
 */
package ir.alrelix.mobile

import android.app.Dialog

class CloseDraftRunnable49(private val dialog: Dialog, private val activity: CreatePostActivity) : Runnable {
    override fun run() = closeDraftLambda49(dialog, activity)
}
