/*
 * Calls leaveDialogLambda242 with the stored activity and scope when run, and returns nothing to
 * the caller.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda50(
    val activity: ConnectedActivity,
    val scope: RoomActionScope
) : Runnable {
    override fun run() {
        ConnectedActivity.leaveDialogLambda242(this.activity, this.scope)
    }
}
