/*
 * Revokes the screen when an event for the current account session removes or updates this post.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

internal class RecordedMediaPostUpdateWatcher(private val activity: RecordedMediaActivity) {
    suspend operator fun invoke() {
        activity.app.postUpdates.collect { event ->
            if (!event.belongsTo((activity.app.account.state.value as AccountSnapshot).session)) return@collect
            val value = event.value
            // && binds tighter than ||, so each event name is paired with its own key: postId for
            // removals, id for updates.
            if (value.optString("postId") == activity.id &&
                event.name == "post:removed" ||
                value.optString("id") == activity.id &&
                event.name == "zandfeed:update_post"
            ) activity.revoke()
        }
    }
}
