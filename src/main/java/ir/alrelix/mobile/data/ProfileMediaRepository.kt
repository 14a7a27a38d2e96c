/*
 * Coordinates picking, preparing, uploading, removing and reframing profile images for the
 * signed-in account, and publishes every step through one StateFlow snapshot. A pick starts with
 * beginPick and finishes with picked, which runs the injected prepare step; save then splits the
 * resulting draft into parts and uploads them with progress. Each launched job captures a
 * generation ticket and the account token, and drops its result unless owns still holds, so clear,
 * setAccount or a new change silently orphans older work. Server replies pass through accept
 * before the changed callback runs, and save and change hand a 401 to revoked.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileIdentity
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaPart
import ir.alrelix.mobile.model.ProfileMediaSource
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ProfileMediaRepository(
    private val api: NativeApi,
    private val scope: CoroutineScope,
    private val prepare: suspend (ProfileMediaKind, ProfileMediaSource, () -> Boolean) -> ProfileMediaDraft,
    private val parts: suspend (ProfileMediaDraft, ProfileFraming?, () -> Boolean) -> List<ProfileMediaPart>,
    private val upload: suspend (ProfileMediaKind, List<ProfileMediaPart>, ProfileFraming, String, () -> Boolean, (Long, Long) -> Unit) -> JSONObject,
    private val discard: (ProfileMediaDraft) -> Unit,
    private val changed: (ProfileMediaKind, JSONObject) -> Unit = { _, _ -> },
    private val revoked: suspend (String) -> Unit = {},
    private val diagnostic: (Exception) -> Unit = {},
) {
    // Transitions either replace the whole snapshot, which wipes draft, error and feedback, or
    // copy it to change only some fields.
    private val mutable = MutableStateFlow(ProfileMediaSnapshot())
    val state: StateFlow<ProfileMediaSnapshot> = mutable.asStateFlow()

    @Volatile private var account: SessionRecord? = null
    // Holds the generation current at beginPick plus the requested kind; picked ignores its source
    // once the generation has moved on.
    private var pick: Pair<Long, ProfileMediaKind>? = null

    // Raised by clear and by change; a job whose captured ticket no longer matches has lost
    // ownership.
    @Volatile private var generation = 0L
    private var job: Job? = null

    fun setAccount(next: SessionRecord?) {
        // Clears only when the token differs, so a record with the same token keeps the draft, and
        // null to null clears nothing.
        if (next?.token != account?.token) clear()
        account = next
    }

    // Launched work only applies while neither the generation nor the signed-in account has changed.
    private fun owns(ticket: Long, token: String): Boolean =
        generation == ticket && account?.token == token

    fun beginPick(kind: ProfileMediaKind): Boolean {
        // A non-empty busy label means work is running, so a new pick is refused then.
        if (account == null || mutable.value.busy.isNotEmpty()) return false
        // clear raises the generation first, so the pick records the new value.
        clear()
        pick = generation to kind
        return true
    }

    fun picked(source: ProfileMediaSource?) {
        val selected = pick ?: return
        pick = null
        val currentAccount = account ?: return
        // Example: beginPick at generation 4, then any clear moves it to 5; the later picked sees
        // 4 != 5 and returns.
        if (selected.first != generation || source == null) return
        val ticket = generation
        mutable.value = ProfileMediaSnapshot(kind = selected.second, busy = "Preparing image")
        job = scope.launch {
            var draft: ProfileMediaDraft? = null
            try {
                draft = prepare(selected.second, source) { owns(ticket, currentAccount.token) }
                if (!owns(ticket, currentAccount.token)) {
                    // No snapshot holds this draft yet, so clear could never discard it; it is
                    // discarded here instead.
                    discard(draft)
                    return@launch
                }
                mutable.value = ProfileMediaSnapshot(draft = draft, kind = draft.kind)
            } catch (e: CancellationException) {
                draft?.let(discard)
                throw e
            } catch (e: Exception) {
                diagnostic(e)
                draft?.let(discard)
                // Only the first 240 characters of the exception message are shown.
                if (owns(ticket, currentAccount.token)) mutable.value =
                    ProfileMediaSnapshot(error = e.message?.take(240) ?: "This image could not be opened.")
            }
        }
    }

    fun selectionError() {
        pick = null
        // Uses copy, so an existing draft and framing survive the error.
        mutable.value = mutable.value.copy(error = "This image could not be opened. Choose another image.")
    }

    fun framing(value: ProfileFraming) {
        // Framing edits apply only to an idle draft; they are ignored during upload or when there
        // is no draft.
        if (mutable.value.busy.isEmpty() && mutable.value.draft != null)
            mutable.value = mutable.value.copy(framing = value)
    }

    fun clear() {
        generation += 1
        pick = null
        job?.cancel()
        job = null
        // Only the draft in the snapshot is discarded here; drafts still inside a job are
        // discarded by that job.
        mutable.value.draft?.let(discard)
        mutable.value = ProfileMediaSnapshot()
    }

    fun cancel() {
        // Cancelling preparation sends nothing to the server, so no feedback is given; other busy
        // labels mean a request may already have arrived.
        val pending = mutable.value.busy.isNotEmpty() && mutable.value.busy != "Preparing image"
        clear()
        if (pending) mutable.value = ProfileMediaSnapshot(
            feedback = "Image change cancelled. Refresh your profile to check its state.")
    }

    fun save() {
        val currentAccount = account ?: return
        val draft = mutable.value.draft ?: return
        if (mutable.value.busy.isNotEmpty()) return
        // save keeps the generation, so only a later clear or change invalidates this ticket.
        val ticket = generation
        val selectedFraming = mutable.value.framing
        mutable.value = mutable.value.copy(busy = "Uploading image", sent = 0L, total = 0L, error = null, feedback = null)
        job = scope.launch {
            try {
                val files = parts(draft, selectedFraming) { owns(ticket, currentAccount.token) }
                val uploaded = upload(draft.kind, files, selectedFraming, currentAccount.token,
                    { owns(ticket, currentAccount.token) }) { sent, total ->
                    scope.launch {
                        if (owns(ticket, currentAccount.token))
                            mutable.value = mutable.value.copy(sent = sent, total = total)
                    }
                }
                if (!owns(ticket, currentAccount.token)) return@launch
                accept(uploaded, currentAccount.userId, draft.kind)
                // The draft is discarded only after accept succeeds; on failure it stays in the
                // snapshot with busy reset, so the user can retry.
                discard(draft)
                mutable.value = ProfileMediaSnapshot(feedback = "${draft.kind.title} updated.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                diagnostic(e)
                if (!owns(ticket, currentAccount.token)) return@launch
                // A 401 leaves the snapshot untouched here and calls revoked with the token.
                if (e is ApiFailure && e.status == 401) {
                    revoked(currentAccount.token)
                } else {
                    mutable.value = mutable.value.copy(busy = "", error =
                        "Upload not confirmed. Refresh your profile before trying again.")
                }
            }
        }
    }

    fun remove(kind: ProfileMediaKind) {
        change(kind, "Removing image", "DELETE", "/api/profile/${kind.field}", null,
            "${kind.title} removed.")
    }

    fun position(framing: ProfileFraming) {
        change(ProfileMediaKind.BANNER, "Saving framing", "PATCH",
            "/api/profile/banner-position", framing.json(), "Banner framing saved.")
    }

    private fun change(
        kind: ProfileMediaKind,
        label: String,
        method: String,
        path: String,
        body: JSONObject?,
        message: String,
    ) {
        val currentAccount = account ?: return
        // Refused while a draft is pending, so a remove or reframe cannot overlap an unsaved
        // image.
        if (mutable.value.busy.isNotEmpty() || mutable.value.draft != null) return
        // Raising the generation orphans any earlier job, but that job is not cancelled.
        generation += 1
        val ticket = generation
        mutable.value = ProfileMediaSnapshot(kind = kind, busy = label)
        job = scope.launch {
            try {
                // An empty JSON object is sent when there is no body.
                val response = api.request(method, path, currentAccount.token, body ?: JSONObject(), false)
                if (response.status == 401) {
                    if (owns(ticket, currentAccount.token)) revoked(currentAccount.token)
                    return@launch
                }
                // Anything requireSuccess throws reaches the generic catch below and shows the
                // not-confirmed error.
                val payload = response.requireSuccess()
                if (!owns(ticket, currentAccount.token)) return@launch
                accept(payload, currentAccount.userId, kind)
                mutable.value = ProfileMediaSnapshot(feedback = message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                diagnostic(e)
                if (owns(ticket, currentAccount.token)) {
                    mutable.value = ProfileMediaSnapshot(error =
                        "Change not confirmed. Refresh your profile before trying again.")
                }
            }
        }
    }

    private fun accept(result: JSONObject, actor: String, kind: ProfileMediaKind) {
        val user = result.getJSONObject("user")
        // require throws IllegalArgumentException when the reply names another user or fails to
        // parse, and the caller's catch treats that as a failed change.
        require(user.getString("userId") == actor && ProfileIdentity.parse(user) != null)
        changed(kind, user)
    }
}
