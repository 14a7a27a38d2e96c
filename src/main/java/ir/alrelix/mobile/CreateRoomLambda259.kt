/*
 * Holds one room scope and returns whatever the activity's createRoomLambda259 returns for it when
 * invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

internal class CreateRoomLambda259(
    private val activity: ConnectedActivity,
    private val scope: RoomActionScope,
) : () -> Any? {
    override fun invoke(): Any? = activity.createRoomLambda259(scope)
}
