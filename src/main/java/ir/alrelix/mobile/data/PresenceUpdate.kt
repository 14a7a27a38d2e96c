/*
 * Applies a room presence event to the open room, then always refreshes the repository. If a room
 * is open, no join is in progress and a voice lease is held, the roster is rebuilt and replaces
 * both its rooms-list entry and the current room.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomRoster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PresenceUpdate(
    val repository: RoomRepository,
    val value: JSONObject,
    val event: String,
) {
    suspend operator fun invoke() {
        val current = repository.mutable.value.current
        if (
            current != null &&
            !repository.mutable.value.joining &&
            repository.leaseId != null
        ) {
            val summary =
                repository.withIdentities(
                    RoomRoster.update(
                        summary = current,
                        value = value,
                        joining = event == "room:user_joined",
                    ),
                )
            repository.mutable.value =
                repository.mutable.value.copy(
                    rooms = repository.mutable.value.rooms.map {
                        if (it.id == summary.id) summary else it
                    },
                    current = summary,
                )
            // The presence refresh runs in the background, so the repository refresh below does
            // not wait for it.
            repository.scope.launch {
                try {
                    repository.refreshPresence()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the scope can stop the job; other failures are
                    // dropped silently.
                    throw error
                } catch (_: Exception) {
                }
            }
        }
        repository.refresh()
    }
}
