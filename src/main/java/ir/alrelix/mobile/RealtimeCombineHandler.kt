/*
 * Takes the notification flag and four snapshots and returns Unit whatever their values, so its
 * result carries no data; Unit is also what RealtimeModeUpdater collects.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.DirectCallSnapshot
import ir.alrelix.mobile.data.ManualActivitySnapshot
import ir.alrelix.mobile.data.RoomSnapshot
import ir.alrelix.mobile.notifications.BackgroundNoticeSnapshot

internal class RealtimeCombineHandler {
    suspend operator fun invoke(
        notifications: Boolean,
        notice: BackgroundNoticeSnapshot,
        room: RoomSnapshot,
        call: DirectCallSnapshot,
        continuity: ManualActivitySnapshot,
    ) = Unit
}
