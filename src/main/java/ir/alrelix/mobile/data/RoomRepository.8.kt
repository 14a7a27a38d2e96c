package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.RoomCode
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomSummary
import kotlinx.coroutines.flow.MutableStateFlow

class RoomRepository(
    private val api: ZandApi,
    private val saveLibrary: (String, RoomLibrary) -> Unit,
    private val syncSaved: ((SessionRecord, String, Boolean) -> Unit)?,
) {
    private val mutable = MutableStateFlow(RoomSnapshot())
    private val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)
    private var leaseId: String? = null
    private var session: SessionRecord? = null
    private var lobbyRooms: List<RoomSummary> = emptyList()
    private var privateRooms: List<RoomSummary> = emptyList()

    // The current room stays listed only while its media grant still belongs to this voice lease.
    private fun publishDirectory() {
        val currentVisible = mutable.value.current?.takeIf { it.id == mutableMedia.value?.roomId && mutableMedia.value?.voiceSessionId == leaseId }
        // distinctBy keeps the first entry per id, so a lobby copy wins over a private or current
        // duplicate.
        val visible = (lobbyRooms + privateRooms + listOfNotNull(currentVisible)).distinctBy { it.id }
        mutable.value = mutable.value.copy(
            lobby = visible,
            current = mutable.value.current?.let { current ->
                lobbyRooms.find { it.id == current.id }?.copy(moderatorMuted = current.moderatorMuted) ?: current
            },
        )
    }

    fun toggleSaved(id: String, expectedOwner: String) {
        // Without a session, or when it belongs to another user, the toggle is silently ignored.
        val record = session?.takeIf { it.userId == expectedOwner } ?: return
        if (!PostFields.validId(id)) return
        // With a sync callback, the wanted state (true means add) is handed off and the library
        // stays unchanged until applySavedRooms arrives.
        syncSaved?.let { save ->
            save(record, id, id !in mutable.value.library.saved)
        } ?: run {
            val update = mutable.value.library.toggle(id)
            saveLibrary(record.userId, update)
            mutable.value = mutable.value.copy(library = update)
        }
    }

    fun applySavedRooms(record: SessionRecord, saved: Set<String>) {
        // Results for a session that has since changed token or user are dropped.
        if (session?.token != record.token || session?.userId != record.userId) return
        val update = mutable.value.library.copy(saved = saved)
        saveLibrary(record.userId, update)
        mutable.value = mutable.value.copy(library = update)
    }

    fun savedRoomsError(record: SessionRecord, message: String?) {
        if (session?.token == record.token && session?.userId == record.userId && message != null) {
            mutable.value = mutable.value.copy(error = message)
        }
    }

    fun savedRoomsStatus(token: String?, ready: Boolean, busy: Boolean) {
        if (token == null || session?.token != token) return
        mutable.value = mutable.value.copy(
            savedReady = ready,
            savedBusy = busy,
        )
    }

    suspend fun joinCode(code: String, password: String = ""): Boolean {
        val normalized = RoomCode.normalize(code)
        if (!RoomCode.valid(normalized)) {
            mutable.value = mutable.value.copy(error = "Enter a valid 5-character room code.")
            return false
        }
        return join(null, password, false, normalized, inviteMessageId = null)
    }

}
