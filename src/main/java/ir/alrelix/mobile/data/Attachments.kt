/*
 * Manages one attachment transfer at a time: picking a content URI or adopting a recorded voice
 * file and uploading it to a DM or room endpoint, or downloading a message attachment into a
 * document the user chose. Each operation is tied to an AttachmentScope rebuilt from the current
 * account, social and room state, and it stays valid only while a fresh scope(kind, context)
 * equals it. A counter, attempt, serves as a ticket, so progress, results or errors from a
 * cancelled or superseded job cannot overwrite newer state. A collector started in init drops the
 * transfer and any pending requests once their scope stops being owned.
 */
package ir.alrelix.mobile.data

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.DocumentTarget
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.VoiceNote
import ir.alrelix.mobile.model.VoiceNoteFiles
import ir.alrelix.mobile.network.AttachmentHttp
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/** Owns native attachment transfers, scoped to the signed-in conversation they were started in. */
class Attachments(
  private val app: NativeApplication,
  private val http: AttachmentHttp,
) {
  /**
   * The pending upload; its caption and reply are fixed on the first send, so a DM retry reuses
   * them.
   */
  private var selected: Pick? = null
  private val voiceFiles = VoiceNoteFiles(File(app.noBackupFilesDir, "voice-notes"))
  private val mutable = MutableStateFlow(AttachmentTransfer())
  val state: StateFlow<AttachmentTransfer> = mutable.asStateFlow()
  private var job: Job? = null
  /**
   * Bumped by clear, send and download; each job captures its value and writes state only while
   * the two still match.
   */
  @Volatile private var attempt = 0L
  /**
   * Cleared by the init collector as soon as owns() fails for it.
   */
  var pendingPick: AttachmentScope? = null
  var pendingDownload: Triple<AttachmentScope, String, MessageAttachment>? = null

  init {
    voiceFiles.removeAbandoned()
    app.scope.launch {
      // The combined values are ignored; each emission just triggers a recheck, because owns() and
      // contains() read the current state themselves.
      combine(app.account.state, app.rooms.state, app.social.state) { _, _, _ -> Unit }
        .collect {
          // A null scope gives null, not false, so an already empty state is not cleared again and
          // attempt is not bumped.
          if (mutable.value.scope?.let(::owns) == false) clear()
          if (pendingPick?.let(::owns) == false) pendingPick = null
          // Kept only while the same message still carries the same attachment in an owned scope.
          pendingDownload = pendingDownload?.takeIf { (scope, id, attachment) -> contains(scope, id, attachment) }
        }
    }
  }

  /**
   * Returns null unless the user is signed in and the context is a valid id. A "dm" scope needs
   * the open peer to equal context while the thread is neither revoked nor loading. Any other kind
   * needs a media grant matching this room, user, token and kind "room", plus a current,
   * connected, non-joining room and a conversation epoch. Kinds other than "dm" and "room"
   * therefore always give null.
   */
  fun scope(kind: String, context: String): AttachmentScope? {
    val account = app.account.state.value
    val session = account.session ?: return null; val token = session.token; val userId = session.userId
    if (account.status != SessionState.Status.SIGNED_IN || !PostFields.validId(context)) return null
    return when (kind) {
      "dm" -> app.social.state.value.run { peer?.id.takeIf { !threadRevoked && !threadLoading } == context }
        .takeIf { it }?.let { AttachmentScope(token, userId, kind, context, app.postAccessRevision) }
      else -> {
        val access = app.rooms.mediaGrant.value ?: return null
        val room = app.rooms.state.value
        if (access.roomId != context || access.userId != userId || access.sessionToken != token || access.kind != "room") null
        else app.rooms.conversationEpoch?.takeIf { kind == "room" && room.current?.id == context && room.connected && !room.joining }
          ?.let { AttachmentScope(token, userId, kind, context, app.postAccessRevision, access.voiceSessionId, it) }
      }
    }
  }
  /**
   * Ownership means a freshly built scope equals the stored one, so any change in the inputs used
   * to build it invalidates earlier scopes.
   */
  fun owns(value: AttachmentScope) = scope(value.kind, value.context) == value
  fun selected(scope: AttachmentScope) = mutable.value.takeIf { it.scope == scope }

  /**
   * DM messages count only if not deleted (deletedAt <= 0); room messages count only if they come
   * from the scope's epoch.
   */
  fun attachment(scope: AttachmentScope, id: String) = takeIf { owns(scope) }?.let {
    if (scope.kind == "dm") app.social.state.value.messages.firstOrNull { message -> message.id == id && message.deletedAt <= 0L }?.attachment
    else app.rooms.state.value.messages.firstOrNull { message -> message.id == id && message.epoch == scope.epoch }?.attachment
  }

  /**
   * Ignored while busy or for a stale scope; otherwise any earlier pick is dropped first,
   * including its voice file.
   */
  fun pick(uri: Uri, boundary: AttachmentScope) {
    if (!owns(boundary) || mutable.value.busy) return
    clear()
    try {
      // A failed require throws IllegalArgumentException, which the catch below turns into the
      // error state.
      require(uri.scheme == "content")
      // These defaults stay if the query returns no cursor or no row, or lacks a column; -1 means
      // the size is unknown.
      var name = "attachment"; var size = -1L
      app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) { it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { i -> i >= 0 }?.let { i -> name = MessageAttachment.fileName(it.getString(i).orEmpty()) }; size = it.getColumnIndex(OpenableColumns.SIZE).takeIf { i -> i >= 0 && !it.isNull(i) }?.let { i -> it.getLong(i) } ?: -1L } }
      // Accepts an unknown size (-1) or 1 to 175,112,192 bytes, which is 167 × 1,048,576, matching
      // the 167 MB in the message.
      require(size != 0L && size >= -1L && size < 175_112_193L)
      // A missing type, or one of 128 characters or more, falls back to application/octet-stream.
      selected = Pick(uri, app.contentResolver.getType(uri)?.takeIf { it.length < 128 } ?: "application/octet-stream", boundary, name, size)
      mutable.value = AttachmentTransfer(boundary, name, size)
    } catch (_: Exception) {
      // No pick is stored here, but the error is still shown within the scope.
      mutable.value = AttachmentTransfer(boundary, error = "This file could not be selected. Native attachments are limited to 167 MB.")
    }
  }

  /**
   * Accepted only for a DM with nothing selected and not busy, for a file inside the voice-note
   * directory and a valid duration and length. On false, no state changes.
   */
  internal fun adoptVoice(boundary: AttachmentScope, file: File, duration: Long): Boolean {
    if (!owns(boundary) || boundary.kind != "dm" || selected != null || mutable.value.busy ||
      !voiceFiles.owns(file) || !VoiceNote.valid(duration, file.length())) return false
    selected = Pick(null, "audio/mp4", boundary, "voice-message.m4a", file.length(), voiceFile = file)
    mutable.value = AttachmentTransfer(boundary, "Voice message", file.length(), voiceDuration = duration)
    return true
  }

  /** Lets local playback inspect an unsent phone-owned temp file without crossing API boundary. */
  internal fun voicePreview(boundary: AttachmentScope): File? {
    val pick = selected ?: return null
    if (pick.scope != boundary || !owns(boundary) || mutable.value.busy) return null
    // Returns the file only if it is still inside the voice-note directory and still exists.
    return pick.voiceFile?.takeIf { voiceFiles.owns(it) && it.isFile }

  }

  fun clear() {
    // Bumped before cancelling, so the cancelled job's catch and finally see a stale ticket and
    // leave the fresh state alone.
    attempt++
    job?.cancel(); job = null
    selected?.voiceFile?.let(voiceFiles::discard)
    selected = null; mutable.value = AttachmentTransfer()
  }

  fun send(caption: String, reply: String?) {
    val pick = selected ?: return
    // A room pick is sent once: after its first attempt its caption is set, and later calls return
    // here.
    if (!owns(pick.scope) || mutable.value.busy || (pick.scope.kind == "room" && pick.caption != null)) return
    // A DM retry keeps the first caption, reply and pick.id, so the same clientUploadId goes out
    // again.
    if (pick.caption == null) { pick.caption = caption.take(4_000); pick.reply = reply }
    val ticket = ++attempt
    mutable.value = mutable.value.copy(written = 0L, error = null, retry = false, busy = true)
    job = app.scope.launch {
      try {
        val fields = buildMap {
          if (pick.scope.kind == "dm") { put("clientUploadId", pick.id); put("text", pick.caption.orEmpty()); pick.reply?.let { put("replyToId", it) }; if (pick.voiceFile != null) put("isVoice", "true") }
          else put("conversationEpoch", pick.scope.epoch.orEmpty())
        }
        val path = if (pick.scope.kind == "dm") "/api/dm/${pick.scope.context}/file" else "/api/rooms/${pick.scope.context}/chat-file"
        // owned lets the HTTP layer stop once the ticket or scope goes stale. open reads the voice
        // file when there is one, otherwise the content URI.
        val response = http.upload(path, pick.scope.token, pick.name, pick.mime, pick.size, fields,
          owned = { ticket == attempt && owns(pick.scope) },
          open = { pick.voiceFile?.inputStream() ?: app.contentResolver.openInputStream(checkNotNull(pick.uri)) ?: throw IllegalStateException("File is unavailable") },
          progress = { p -> app.scope.launch { if (ticket == attempt && owns(pick.scope)) mutable.value = mutable.value.copy(written = p) } })
        // Results of a stale ticket or scope are dropped. A failed check or parse below lands in
        // the generic catch, where only DM uploads get retry = true.
        if (ticket == attempt && owns(pick.scope)) {
          if (pick.scope.kind == "dm") {
            val message = DirectMessage.parse(response.getJSONObject("message"))
            check(message.from == pick.scope.owner && message.to == pick.scope.context)
            if (message.deletedAt <= 0L) app.social.realtimeMessage(response.getJSONObject("message"))
            // The draft is cleared only if it still equals the sent caption and reply, so edits
            // typed during the upload survive.
            val draftKey = "${pick.scope.owner}:dm:${pick.scope.context}"
            val draft = app.drafts[draftKey].orEmpty()
            if (draft == pick.caption.orEmpty() && app.draftReplies[draftKey] == pick.reply) {
              app.draft(draftKey, ""); app.replyDraft(draftKey, null)
            }
          }
          else app.rooms.acceptUploaded(response.getJSONObject("fileMsg"))
          pick.voiceFile?.let(voiceFiles::discard); selected = null; mutable.value = AttachmentTransfer()
        }
      } catch (error: CancellationException) { throw error }
      catch (_: Exception) { if (ticket == attempt && owns(pick.scope)) mutable.value = mutable.value.copy(busy = false, error = if (pick.scope.kind == "dm") "Upload was not confirmed. Retry sends the same attachment, not a second copy." else "Upload was not confirmed. Check the room before sending again.", retry = pick.scope.kind == "dm") }
      finally { if (ticket == attempt) mutable.value = mutable.value.copy(busy = false) }
    }
  }

  /**
   * False when the scope is no longer owned, the attachment is not available, or the message no
   * longer holds an equal attachment.
   */
  fun contains(scope: AttachmentScope, id: String, attachment: MessageAttachment): Boolean {
    if (!owns(scope) || !attachment.available()) return false
    return if (scope.kind == "dm") app.social.state.value.messages.any { it.id == id && it.deletedAt <= 0L && it.attachment == attachment }
    else app.rooms.state.value.messages.any { it.id == id && it.epoch == scope.epoch && it.attachment == attachment }
  }

  fun download(uri: Uri, scope: AttachmentScope, id: String, attachment: MessageAttachment) {
    if (!contains(scope, id, attachment) || mutable.value.busy) return
    // A disallowed target shows an error without starting. An existing pick is kept and only its
    // error is set.
    if (!DocumentTarget.allowed(uri.scheme, uri.authority)) {
      mutable.value = if (selected != null) mutable.value.copy(error = "Choose a document location to save this file.")
      else AttachmentTransfer(scope, attachment.name, download = true, error = "Choose a document location to save this file.")
      return
    }
    // clear bumps attempt, then this increment takes a fresh ticket for the download.
    clear(); val ticket = ++attempt
    mutable.value = AttachmentTransfer(scope, attachment.name, attachment.size, busy = true, download = true)
    job = app.scope.launch {
      try {
        // "wt" opens the destination for writing with truncation, so older content there is
        // replaced.
        http.download(attachment.url, scope.token, { ticket == attempt && contains(scope, id, attachment) },
          { app.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("Destination unavailable") },
          { p -> app.scope.launch { if (ticket == attempt && contains(scope, id, attachment)) mutable.value = mutable.value.copy(written = p) } })
        if (ticket == attempt && contains(scope, id, attachment)) {
          // The success notice goes through the error field so the UI shows it like other
          // messages.
          mutable.value = AttachmentTransfer(scope, attachment.name, download = true, error = "Saved to your selected location.")
        } else withContext(Dispatchers.IO + NonCancellable) { runCatching { DocumentsContract.deleteDocument(app.contentResolver, uri) } }
      } catch (error: CancellationException) {
        // NonCancellable lets the partial document be deleted even though this coroutine is
        // already cancelled.
        withContext(Dispatchers.IO + NonCancellable) { runCatching { DocumentsContract.deleteDocument(app.contentResolver, uri) } }
        throw error
      } catch (_: Exception) {
        // Only a current ticket reports the failure. The partial document is deleted either way.
        if (ticket == attempt) mutable.value = mutable.value.copy(busy = false, error = "Download was not completed.")
        withContext(Dispatchers.IO + NonCancellable) { runCatching { DocumentsContract.deleteDocument(app.contentResolver, uri) } }
      } catch (error: Throwable) {
        // Other throwables also remove the partial document before being rethrown.
        withContext(Dispatchers.IO + NonCancellable) { runCatching { DocumentsContract.deleteDocument(app.contentResolver, uri) } }
        throw error
      } finally { if (ticket == attempt) mutable.value = mutable.value.copy(busy = false) }
    }
  }

  /**
   * id is generated once per pick and sent as clientUploadId. caption and reply are var because
   * send fills them on its first call.
   */
  private data class Pick(
    val uri: Uri?, val mime: String, val scope: AttachmentScope, val name: String,
    val size: Long, val id: String = UUID.randomUUID().toString(), var caption: String? = null,
    var reply: String? = null, val voiceFile: File? = null,
  )
}
