/*
 * Forwards a named account event, tagged with the session's user id and token, to the repository's
 * event flow; in notifications-only mode the warmup queue may take it instead.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import org.json.JSONObject

internal class AccountEventEmit(
    val notificationsOnly: Boolean,
    val warmup: BackgroundWarmupQueue,
    val repository: RoomRepository,
    val event: String,
    val value: JSONObject,
    val record: SessionRecord,
) {
    suspend operator fun invoke() {
        // Short-circuits, so hold is only consulted in notifications-only mode, and a true result
        // skips the emit.
        if (
            !notificationsOnly ||
            !warmup.hold(repository.mutable.value.connected, event, value)
        ) {
            repository.mutableEvents.emit(
                AccountEvent(
                    owner = record.userId,
                    token = record.token,
                    name = event,
                    value = value,
                ),
            )
        }
    }
}
