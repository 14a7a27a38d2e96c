/*
 * Runnable that passes its stored dialog and activity to closeDraftLambda21 when run.
 */
package ir.alrelix.mobile

import android.app.Dialog

class CloseDraftRunnable(private val dialog: Dialog, private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        closeDraftLambda21(dialog, activity)
    }
}
