/*
 * Loads the post for activity.id and sets the screen up to play one video or audio attachment. It
 * points the repository at the current account session and awaits the load, then drops the result
 * if ownership, revocation or the access revision changed meanwhile. An unavailable post, or a
 * missing or non-media attachment, revokes the screen, while a post that fails to parse shows an
 * error. A spoiler waits for a reveal tap that reruns load(); otherwise the retry button is
 * rewired, the labels are filled and prepare() runs, and any exception there releases the player
 * and reports failure.
 */
package ir.alrelix.mobile

import android.view.View
import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.PostSnapshot
import ir.alrelix.mobile.model.PostCard

internal class RecordedMediaLoad(private val activity: RecordedMediaActivity) {
    suspend operator fun invoke() {
        activity.repository.setAccount((activity.app.account.state.value as AccountSnapshot).session)
        activity.repository.load(activity.id)
        // Drop the result if the screen lost ownership or access changed while loading
        if (!activity.owned() || activity.revoked ||
            activity.app.postAccessRevision != activity.revision
        ) return

        val state = activity.repository.state.value as PostSnapshot
        if (state.unavailable) {
            activity.revoke()
            return
        }
        val card = state.post
            ?.let { runCatching { PostCard.parse(it) }.getOrNull() }
        if (card == null) {
            activity.failed("Media could not be loaded.")
            return
        }
        // getOrNull turns an out-of-range index, such as index 3 on a post with two attachments,
        // into a revoke rather than a crash.
        val media = card.media.getOrNull(activity.index)
            ?.takeIf { it.type in setOf("video", "audio") }
        if (media == null) {
            activity.revoke()
            return
        }
        if (card.spoiler && !activity.revealed) {
            activity.status.text = "Spoiler media"
            activity.retry.text = "Reveal and play"
            activity.retry.contentDescription = "Reveal and play"
            activity.retry.visibility = View.VISIBLE
            activity.retry.setOnClickListener {
                if (!activity.owned() || activity.revoked) return@setOnClickListener
                activity.revealed = true
                activity.firstPlay = true
                activity.load()
            }
            return
        }

        activity.retry.text = "Retry media"
        activity.retry.contentDescription = "Retry media"
        activity.retry.setOnClickListener {
            activity.firstPlay = true
            activity.load()
        }
        activity.title.text = if (media.type == "video") "Video" else "Audio"
        activity.audioName.text = media.name.ifBlank { "Audio" }
        // Audio captions show only the author; video appends the name, giving "author · Video"
        // when the name is blank.
        activity.caption.text = card.author + if (media.type == "audio") "" else
            " · ${media.name.ifBlank { "Video" }}"
            try {
                activity.prepare(media)
            } catch (_: Exception) {
                activity.release()
                activity.failed("Media cannot be played on this device.")
            }
        }
}
