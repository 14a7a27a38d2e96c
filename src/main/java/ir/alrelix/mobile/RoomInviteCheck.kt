/*
 * Fetches the live status of a room invite sent in a direct message, then fills the dialog's
 * content with either an expiry notice or a join form. After the suspending fetch, each step first
 * checks that the invite is still current and the dialog still active, so late results are
 * dropped. Failures other than cancellation put a message in the status view.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomInvitation
import ir.alrelix.mobile.model.RoomSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun roomInviteCheck(
    activity: ConnectedActivity,
    message: DirectMessage,
    actor: SessionRecord,
    dialog: Dialog?,
    content: LinearLayout,
    invitation: RoomInvitation,
    status: TextView,
    peer: String,
    boundary: RoomActionScope,
) {
    try {
        // A null status ends the check quietly and leaves the content as it was.
        val inviteStatus = activity.app.rooms.inviteStatus(message.id, actor.token) ?: return
        // The fetch suspends, so the user may have moved on. The reference check catches a
        // replaced or closed dialog.
        if (!activity.openRoomInviteCurrent(actor, peer, boundary, message) || activity.activeDialog !== dialog) return
        content.removeAllViews()
        // A status naming a different room is handled like an expired invite.
        if (inviteStatus.optBoolean("expired") || inviteStatus.optString("roomId") != invitation.roomId) {
            activity.ui.add(
                content,
                activity.ui.text("This room invite expired. Ask for a new invite.", 15, 0xFFEFC681.toInt(), false),
            )
            return
        }
        activity.ui.add(
            content,
            activity.ui.labels(invitation.name, "${inviteStatus.optInt("participantCount")} in the room"),
        )
        activity.ui.gap(content, 16)
        val passwordView = AccountUi.password(activity.ui, content, "Room password (if required)")
        // Uses the room from the current snapshot if it is there. Otherwise it builds a minimal
        // summary from the invite and the fetched count.
        val room = activity.roomSnapshot.rooms.firstOrNull { it.id == invitation.roomId }
            ?: RoomSummary(
                invitation.roomId,
                invitation.name,
                "",
                inviteStatus.optInt("participantCount"),
                false,
                emptyList(),
            )
        val current = activity.roomSnapshot.current
        if (current != null) {
            activity.ui.add(
                content,
                activity.ui.text(
                    "Joining leaves ${current.name} and ends its voice connection.",
                    13,
                    0xFFEFC681.toInt(),
                    false,
                ),
            )
            activity.ui.gap(content, 12)
        }
        activity.ui.add(
            content,
            activity.ui.command("Join invited room", true) {
                // This is checked again on tap, because the invite can stop being current while
                // the dialog stays open.
                if (activity.openRoomInviteCurrent(actor, peer, boundary, message)) {
                    val password = passwordView.text.toString()
                    // If the password is over 128 characters, the tap does nothing and shows no
                    // message.
                    if (password.length > 128) return@command
                    activity.activeDialog?.dismiss()
                    activity.destination = "rooms"
                    activity.threadId = null
                    activity.showRoom = true
                    activity.render()
                    // The screen has already switched to rooms before the join runs in a coroutine
                    // on the app's scope.
                    activity.app.scope.launch {
                        activity.joinRoomInvite(boundary, room, password, message)
                    }
                }
            },
        )
        // Wipes the typed password on close. It releases activeDialog only if this dialog still
        // holds it.
        dialog?.setOnDismissListener {
            passwordView.text?.clear()
            if (activity.activeDialog === dialog) {
                activity.activeDialog = null
                activity.activeDialogValid = null
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it reaches the caller instead of showing an error.
        throw error
    } catch (error: Exception) {
        if (activity.openRoomInviteCurrent(actor, peer, boundary, message) && activity.activeDialog === dialog) {
            status.setText(R.string.room_invite_check_failed)
        }
    }
}
