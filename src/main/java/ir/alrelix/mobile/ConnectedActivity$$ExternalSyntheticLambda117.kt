/*
 * Invoke returns `joinCodeDialog$lambda$238` called with the string, the activity, the Boolean
 * holder and the scope, in that order. Because the holder is shared by reference, flag changes
 * reach its other users.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import kotlin.jvm.internal.Ref

class `ConnectedActivity$$ExternalSyntheticLambda117`(
    @JvmField val value: String,
    @JvmField val activity: ConnectedActivity,
    @JvmField val flag: Ref.BooleanRef,
    @JvmField val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`joinCodeDialog$lambda$238`(value, activity, flag, scope)
    }
}
