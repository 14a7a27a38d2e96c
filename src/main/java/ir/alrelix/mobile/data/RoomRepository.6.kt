package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.network.NativeApi
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class RoomRepository(
    private val api: NativeApi,
    private val revoke: suspend (String) -> Unit,
    private val identities: IdentityUpdates,
) {
    private val mutable = MutableStateFlow(RoomSnapshot())
    private var session: SessionRecord? = null
    private var privateRooms: List<RoomSummary> = emptyList()
    private var generation = 0L
    private var refreshGeneration = 0L

    suspend fun refresh() {
        val token = session?.token ?: return
        val startedGeneration = generation
        val refreshId = ++refreshGeneration
        // Captured before any request so every room in this pass is merged against the same
        // identity sequence.
        val identityBoundary = identities.sequence
        try {
            val lobby = api.request("GET", "/api/lobby", token)
            // Drop the result if the generation moved on while the request was in flight or a
            // newer refresh started, so only the latest refresh for the current generation writes
            // state.
            if (generation != startedGeneration || refreshId != refreshGeneration) return
            if (lobby.status == 401) {
                revoke(token)
                return
            }
            applyLobby(lobby.requireSuccess(), identityBoundary)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == startedGeneration && refreshId == refreshGeneration) {
                mutable.value = mutable.value.copy(
                    lobbyError = error.message?.take(300) ?: "Rooms could not be loaded.",
                )
            }
            // A failed lobby load skips the private-room phase.
            return
        }

        val rooms = mutableListOf<RoomSummary>()
        val seenTokens = mutableSetOf<String>()
        var cursor: String? = null
        try {
            repeat(5) {
                val suffix = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
                val response = api.request("GET", "/api/rooms/mine?limit=100$suffix", token)
                if (generation != startedGeneration || refreshId != refreshGeneration) return
                if (response.status == 404) {
                    // A missing endpoint means there are no private rooms.
                    privateRooms = emptyList()
                    publishDirectory()
                    return
                }
                val body = response.requireSuccess()
                val pageRooms = body.optJSONArray("rooms")
                // Caps each page at 100 rooms; a missing array gives zero iterations.
                for (i in 0 until minOf(pageRooms?.length() ?: 0, 100)) {
                    rooms += withIdentities(RoomSummary.parse(pageRooms!!.getJSONObject(i)), identityBoundary)
                }
                val next = (body.opt("nextCursor") as? String)?.takeIf {
                    // A cursor that fails the id check or repeats an earlier one ends paging
                    // instead of looping.
                    PostFields.validId(it) && seenTokens.add(it)
                }
                if (next == null) {
                    // Publish the completed set once.
                    privateRooms = rooms.distinctBy(RoomSummary::id)
                    publishDirectory()
                    mutable.value = mutable.value.copy(privateError = null)
                    return
                }
                cursor = next
            }
            // Paging stops after five pages.
            privateRooms = rooms.distinctBy(RoomSummary::id)
            publishDirectory()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == startedGeneration && refreshId == refreshGeneration) {
                mutable.value = mutable.value.copy(
                    privateError = "Your private rooms could not be refreshed. Try again.",
                )
            }
        }
    }

}
