/*
 * Sends a room invite for one friend, then updates the dialog's busy and invited sets and redraws
 * the friend list.
 */
package ir.alrelix.mobile

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary
import kotlin.jvm.internal.Ref

internal suspend fun ConnectedActivity.inviteFriend(
    boundary: RoomActionScope,
    friend: PublicUser,
    busy: MutableSet<String>,
    invited: MutableSet<String>,
    notice: TextView,
    query: EditText,
    previousQuery: Ref.ObjectRef<String?>,
    list: LinearLayout,
    room: RoomSummary,
) {
    val completed = app.rooms.invite(boundary, friend.id)
    // After the suspending invite, a scope that is no longer current or a closed dialog ends the
    // call and leaves the views untouched.
    if (!inviteFriendsCurrent(boundary) || activeDialog?.isShowing != true) return
    busy.remove(friend.id); if (completed) invited.add(friend.id) else notice.setText(R.string.room_invite_not_confirmed)
    renderFriends(invited, busy, query, previousQuery, list, boundary, room, notice)
}
