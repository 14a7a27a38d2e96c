/*
 * File-private function object returning the activity's roomOptionsLambda214 result for the one
 * bound scope.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

private class RoomOptionsLambda214(
    private val activity: ConnectedActivity,
    private val scope: RoomActionScope,
) : () -> Any? {
    override fun invoke(): Any? = activity.roomOptionsLambda214(scope)
}
