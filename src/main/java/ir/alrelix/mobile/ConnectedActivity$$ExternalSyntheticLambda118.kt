/*
 * Returns the result of `participantOptions$lambda$228` for the stored activity, string and room
 * action scope each time invoke runs.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class `ConnectedActivity$$ExternalSyntheticLambda118`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val value: String,
    @JvmField val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`participantOptions$lambda$228`(activity, value, scope)
    }
}
