/*
 * Captures an activity, a room action scope, a session record and a public user. Invoke calls
 * `startDirectCall$lambda$167` with these four and returns its value to the caller as Any?.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.RoomActionScope

class `ConnectedActivity$$ExternalSyntheticLambda107`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val scope: RoomActionScope,
    @JvmField val record: SessionRecord,
    @JvmField val user: PublicUser
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`startDirectCall$lambda$167`(activity, scope, record, user)
    }
}
