/*
 * A view model for a post composer that ties a media repository and a publishing repository to one
 * signed-in session. It turns picked content URIs into media sources that are read lazily, and it
 * launches a single publish job from a validated draft. initialize must run first, because picked,
 * publish and release all use the lateinit repositories. A coroutine watches the account state and
 * calls release once the session changes. After that, owns returns false and publish returns
 * early.
 */
package ir.alrelix.mobile

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import ir.alrelix.mobile.data.PostMediaRepository
import ir.alrelix.mobile.data.PostPublishingRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostDraft
import ir.alrelix.mobile.model.PostMediaInfo
import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.PreparedPostMedia
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PostComposerModel : ViewModel() {
    /**
     * SupervisorJob keeps a failed publish child from cancelling the account watcher that shares
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal lateinit var media: PostMediaRepository
        private set
    lateinit var publisher: PostPublishingRepository
        private set
    /**
     * The key is generated once per model instance, so every draft this composer builds carries
     * the same clientKey.
     */
    val clientKey = UUID.randomUUID().toString()
    private var publishing: Job? = null
    var initialized = false
        private set
    private var actor: SessionRecord? = null
    var lostAttempt: Boolean = false
        private set

    fun initialize(
        app: NativeApplication,
        session: SessionRecord,
        previousAttempt: Boolean,
    ) {
        // Repeated calls keep the first session and repositories.
        if (initialized) return
        initialized = true
        actor = session
        lostAttempt = previousAttempt
        media = PostMediaRepository(
            scope = scope,
            prepare = app.postMediaFiles::prepare,
            discard = app.postMediaFiles::discard,
        ).also { it.setAccount(session) }
        publisher = app.publishingRepository().also { it.setAccount(session) }
        scope.launch {
            // Drop the composer's account as soon as the signed-in account changes or signs out.
            app.account.state.collect { value ->
                if (value.status != SessionState.Status.SIGNED_IN ||
                    value.session?.token != session.token ||
                    value.session.userId != session.userId
                ) release()
            }
        }
    }

    /**
     * Both token and userId must match. Once release has cleared actor, this is always false.
     */
    fun owns(session: SessionRecord?): Boolean =
        actor != null && actor?.token == session?.token && actor?.userId == session?.userId

    fun picked(
        uris: List<Uri>,
        app: NativeApplication,
    ) {
        // Picks are ignored unless the app's current session is still the composer's own.
        if (!owns(app.account.state.value.session)) return
        // A single non-content URI rejects the whole selection.
        if (uris.any { it.scheme != ContentResolver.SCHEME_CONTENT }) {
            media.selectionError()
            return
        }
        val resolver = app.contentResolver
        // Duplicate URIs are dropped. The info and open lambdas run only when the repository calls
        // them. When the provider gives nothing, the name stays "media", the size stays -1 and the
        // mime type becomes application/octet-stream.
        media.picked(
            uris.distinct().map { uri ->
                PostMediaSource(
                    info = {
                        var name = "media"
                        var length = -1L
                        resolver.query(
                            uri,
                            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                            null,
                            null,
                            null,
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                                if (nameIndex >= 0) {
                                    name = MessageAttachment.fileName(cursor.getString(nameIndex).orEmpty())
                                }
                                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                    length = cursor.getLong(sizeIndex)
                                }
                            }
                        }
                        PostMediaInfo(
                            name = name,
                            mime = resolver.getType(uri) ?: "application/octet-stream",
                            size = length,
                        )
                    },
                    open = { resolver.openInputStream(uri) ?: throw IOException("Selected media unavailable") },
                )
            },
        )
    }

    fun publish(
        text: String,
        audience: String,
        spoiler: Boolean,
        topic: String?,
        alt: String,
    ) {
        // Once the model is created with lostAttempt set, publish never proceeds.
        if (actor == null || lostAttempt) return
        // Only one publish runs at a time, and none starts while media is being picked or
        // prepared.
        if (publishing?.isActive == true || media.state.value.preparing || media.state.value.picking) return
        // Items are read from the current state at call time, so later picks don't change this
        // draft.
        val files = media.state.value.items.map(PreparedPostMedia::part)
        val draft = PostDraft(
            text = text,
            visibility = audience,
            spoiler = spoiler,
            topic = topic,
            alt = alt,
            files = files,
            clientKey = clientKey,
        ).also(PostDraft::validate)
        // Validation runs before the lock, and the publish job starts only if the media repository
        // grants the lock.
        if (media.lock()) {
            publishing = scope.launch {
                publisher.publish(draft)
            }
        }
    }

    fun cancelUpload() {
        publishing?.cancel()
    }

    /**
     * Clearing actor first makes owns fail right away. The in-flight upload is then cancelled and
     * both repositories are detached.
     */
    private fun release() {
        actor = null
        publishing?.cancel()
        publisher.setAccount(null)
        media.setAccount(null)
    }

    override fun onCleared() {
        if (initialized) release()
        // Releasing before cancelling the scope lets the repositories be detached before the
        // account watcher stops.
        scope.cancel()
    }
}
