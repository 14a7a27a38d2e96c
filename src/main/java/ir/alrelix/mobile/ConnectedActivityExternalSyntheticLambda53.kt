/*
 * Function0 over an activity and a scope; invoke returns whatever leaveDialogLambda244 returns for
 * them, unchanged.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda53(
    val activity: ConnectedActivity,
    val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.leaveDialogLambda244(this.activity, this.scope)
    }
}
