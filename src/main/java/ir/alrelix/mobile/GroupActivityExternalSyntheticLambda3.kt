/*
 * Holds only a Dialog and no activity, and each run passes that dialog to
 * GroupActivity.sheetLambda33.
 */
package ir.alrelix.mobile

import android.app.Dialog

class GroupActivityExternalSyntheticLambda3(
    val dialog: Dialog,
) : Runnable {
    override fun run() {
        GroupActivity.sheetLambda33(this.dialog)
    }
}
