/*
 * Keeps an activity and a room action scope, and invoke returns whatever `openRoom$lambda$250`
 * returns for them.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class `ConnectedActivity$$ExternalSyntheticLambda127`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`openRoom$lambda$250`(activity, scope)
    }
}
