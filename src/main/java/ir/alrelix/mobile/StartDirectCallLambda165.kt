/*
 * Runnable that fixes a room scope, a session, a public user and a Boolean flag, then passes them
 * unchanged to the activity's startDirectCallLambda165 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.RoomActionScope

internal class StartDirectCallLambda165(
    private val activity: ConnectedActivity,
    private val scope: RoomActionScope,
    private val session: SessionRecord,
    private val user: PublicUser,
    private val flag: Boolean,
) : Runnable {
    override fun run() = activity.startDirectCallLambda165(scope, session, user, flag)
}
