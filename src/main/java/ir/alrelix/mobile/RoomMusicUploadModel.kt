/*
 * A view model that owns one music-upload repository bound to a room action boundary and a user.
 * initialize runs once: it binds the repository and watches account, room and activity state. When
 * those stop matching, it clears owner and actor and unbinds the repository. picked turns a picker
 * result into a lazily read media source and is ignored once ownership is cleared. onCleared
 * unbinds the repository and cancels the model's scope.
 */
package ir.alrelix.mobile

import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import ir.alrelix.mobile.data.RoomMusicUploadRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostMediaInfo
import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomMusicPermissions
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class RoomMusicUploadModel : ViewModel() {
    /**
     * The SupervisorJob keeps one failing child from cancelling the others. The scope is private
     * and is cancelled in onCleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var owner: RoomActionScope? = null
    private var actor: String? = null
    /**
     * Assigned only in initialize. Reading it earlier throws, which is why onCleared checks
     * initialized first.
     */
    lateinit var upload: RoomMusicUploadRepository
        private set
    var initialized = false
        private set
    fun initialize(
        app: NativeApplication,
        boundary: RoomActionScope,
        session: SessionRecord,
        lostAttempt: Boolean
    ) {
        // Later calls are ignored, so the repository and the watcher are created only once per
        // model.
        if (initialized) return
        initialized = true
        owner = boundary
        actor = session.userId
        upload = app.musicUploadRepository(scope)
        upload.bind(boundary, session.userId)
        if (lostAttempt) upload.lostAttempt()
        scope.launch {
            // Unbinds the upload once the session, room or upload permission no longer matches.
            combine(app.account.state, app.rooms.state, app.activities.state) { account, rooms, activities ->
                val room = rooms.current
                // All seven checks must hold. A false result clears ownership and unbinds, and a
                // later true result does nothing here.
                account.status == SessionState.Status.SIGNED_IN &&
                    account.session?.userId == actor &&
                    account.session?.token == boundary.token &&
                    activities.boundary == boundary &&
                    room != null &&
                    room.id == boundary.roomId &&
                    RoomMusicPermissions.upload(room, session.userId)
            }.collect { alive ->
                if (!alive) {
                    owner = null
                    actor = null
                    upload.bind(null, null)
                }
            }
        }
    }
    /**
     * Comparing with owner, which is nulled on unbind, makes this false after unbinding even for
     * the original boundary.
     */
    fun owns(boundary: RoomActionScope, userId: String): Boolean =
        owner != null && owner == boundary && actor == userId
    fun picked(uri: Uri?, app: NativeApplication) {
        if (owner == null) return
        // A null uri is forwarded as a null pick rather than as a failure.
        if (uri == null) { upload.picked(null); return }
        // Only content URIs are read; any other scheme, such as file, reports a picker failure.
        if (uri.scheme != "content") { upload.pickerFailed(); return }
        val resolver = app.contentResolver
        upload.picked(PostMediaSource(
            info = {
                var name = "Room track"
                var size = -1L
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0) name = MessageAttachment.fileName(it.getString(nameIndex).orEmpty())
                        if (sizeIndex >= 0 && !it.isNull(sizeIndex)) size = it.getLong(sizeIndex)
                    }
                }
                PostMediaInfo(name, resolver.getType(uri) ?: "application/octet-stream", size)
            },
            open = { resolver.openInputStream(uri) ?: throw IOException("Selected audio unavailable") }
        ))
    }
    override fun onCleared() {
        // The initialized check protects the lateinit upload, which is unset if initialize never
        // ran.
        if (initialized) upload.bind(null, null)
        scope.cancel()
    }
}
