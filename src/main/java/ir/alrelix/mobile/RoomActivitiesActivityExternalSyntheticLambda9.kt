/*
 * Runnable that passes its captured dialog, rather than an activity, to
 * RoomActivitiesActivity.sheetLambda73.
 */
package ir.alrelix.mobile

import android.app.Dialog

class RoomActivitiesActivityExternalSyntheticLambda9(private val dialog: Dialog) : Runnable {
    override fun run() {
        RoomActivitiesActivity.sheetLambda73(dialog)
    }
}
