package ir.alrelix.mobile.data

import android.app.Application
import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.ProfileIdentity
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomFormRules
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.network.NativeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class RoomRepository(
  application: Application,
) {
  companion object {
    private const val LOBBY_ROOM_LIMIT: Int = 500
  }

  private val api: NativeApi = NativeApi(application)

  /**
   * SupervisorJob keeps one failed child from cancelling the others.
   */
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private val identities: IdentityUpdates = IdentityUpdates()

  private val mutable: MutableStateFlow<RoomSnapshot> = MutableStateFlow(RoomSnapshot())

  private val mutableMedia: MutableStateFlow<RoomMediaGrant?> = MutableStateFlow(null)

  private var session: SessionRecord? = null

  private var lobbyRooms: List<RoomSummary> = emptyList()

  private var generation: Long = 0

  private var joinGeneration: Long = 0

  private var leaseId: String? = null

  fun applyIdentity(identity: ProfileIdentity) {
    val currentSession: SessionRecord? = session
    // Without a session, or when identities.put returns false, the snapshot is left untouched.
    if (currentSession == null || !identities.put(identity)) {
      return
    }

    val value: RoomSnapshot = mutable.value
    val updatedRooms = value.rooms.map { applyIdentityUpdate(identity, it) }
    val updatedCurrent = value.current?.let { applyIdentityUpdate(identity, it) }
    mutable.value =
      value.copy(rooms = updatedRooms, current = updatedCurrent)
  }

  private fun applyIdentityUpdate(
    identity: ProfileIdentity,
    summary: RoomSummary,
  ): RoomSummary =
    summary.copy(
      participants =
        summary.participants.map { person ->
          identity.update(person)
        },
    )

  private fun withIdentities(
    room: RoomSummary,
    generation: Long = 0,
  ): RoomSummary =
    room.copy(
      participants =
        room.participants.map { person ->
          identities.after(person.id, generation)?.update(person) ?: person
        },
    )

  private fun applyLobby(
    value: JSONObject,
    generation: Long = 0,
  ) {
    // When the "rooms" array is missing, the previous lobby list stays unchanged.
    val rows: JSONArray = value.optJSONArray("rooms") ?: return
    // At most 500 rows are kept, and any further rows are dropped.
    val max: Int = rows.length().coerceAtMost(LOBBY_ROOM_LIMIT)
    lobbyRooms =
      (0 until max).map { index ->
        withIdentities(RoomSummary.parse(rows.getJSONObject(index)), generation)
      }
    publishDirectory()
  }

  internal suspend fun create(
    name: String,
    password: String,
  ): RoomActionScope? {
    val currentSession: SessionRecord =
      session ?: return null
    // These values are captured before any suspension. Each later check compares against them, so
    // that a result which arrives after the session or room context has changed is dropped.
    val startedGeneration: Long = generation
    val startedJoinGeneration: Long = joinGeneration
    val startedUser: String = currentSession.token
    val startedRoomId = mutable.value.current?.id
    val startedVoiceSessionId = mutableMedia.value?.voiceSessionId
    val operationScope =
      RoomActionScope(
        token = startedUser,
        roomId = startedRoomId,
        voiceSessionId = startedVoiceSessionId,
      )
    // Validation runs before any network call. A form error is published in the snapshot and
    // nothing is sent.
    val error: String? =
      RoomFormRules.nameError(name)
        ?: RoomFormRules.passwordError(password)
    if (error != null) {
      mutable.value =
        mutable.value.copy(error = error)
      return null
    }
    try {
      val body: JSONObject =
        JSONObject()
          .put("name", name.trim())
          .put("password", password)
      val created: JSONObject =
        api
          .request("POST", "/api/rooms", token = currentSession.token, body = body)
          .requireSuccess()
      // If the generation moved while the request was in flight, the result is dropped without
      // refreshing or joining.
      if (generation != startedGeneration) {
        return null
      }
      refresh()
      // refresh() also suspends, so the generation is checked again after it.
      if (generation != startedGeneration) {
        return null
      }
      // Only join the new room if nothing else changed the session, room or voice context meanwhile.
      val canJoin: Boolean =
        startedJoinGeneration == joinGeneration &&
                operationScope.matches(
                  sessionToken = session?.token,
                  roomId = mutable.value.current?.id,
                  voiceSessionId = mutableMedia.value?.voiceSessionId,
                )
      if (!canJoin) {
        mutable.value =
          mutable.value.copy(
            error = "The room was created. Your current room was not changed.",
          )
        return null
      }
      val createdId: String = created.optString("roomId")
      val summary: RoomSummary =
        mutable.value.rooms.firstOrNull { room -> room.id == createdId } ?: return null
      join(summary, password)
      val media: RoomMediaGrant? = mutableMedia.value
      val completedCurrentContext: Boolean =
        generation == startedGeneration &&
                session?.token == currentSession.token &&
                mutable.value.current?.id == summary.id &&
                !mutable.value.joining
      // A scope is returned only when the join finished in the same context and the media grant
      // belongs to this room and matches leaseId. Otherwise the result is null.
      return if (completedCurrentContext && media != null && media.roomId == summary.id && media.voiceSessionId == leaseId) {
        RoomActionScope(
          token = currentSession.token,
          roomId = summary.id,
          voiceSessionId = media.voiceSessionId,
        )
      } else {
        null
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // Errors from a stale generation are not shown.
      if (generation == startedGeneration) {
        mutable.value =
          mutable.value.copy(error = error.message?.take(300) ?: "The room was not created.")
      }
      return null
    }
  }

}
