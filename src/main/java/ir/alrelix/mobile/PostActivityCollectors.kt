/*
 * Launches coroutines in the given scope that keep this post screen in sync with app-wide flows:
 * repository and account state, call and media state for the dock, friend changes and post update
 * events. Both event streams drop events that don't belong to the current session.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun PostActivity.startCollectors(hostScope: kotlinx.coroutines.CoroutineScope) {
    hostScope.launch { observeRepositoryState() }
    hostScope.launch { observeAppPosts() }
    hostScope.launch { observeAccount() }
    hostScope.launch {
        app.callState.collect(PostActivityMediaCallCollector(this@startCollectors))
    }
    // The dock is redrawn with the current call state whenever the media grant changes.
    hostScope.launch { app.mediaGrant.collect { dock.update(app.callState.value, it) } }
        hostScope.launch {
            app.rooms.events.collect { event ->
                if (!event.belongsTo(app.account.state.value.session)) return@collect
                if (event.name != "friend:accepted" && event.name != "friend:removed") return@collect
                // Accepting or removing a friend closes the controller and invalidates the
                // repository before reloading.
                controller.close()
                repository.invalidate()
                reload()
            }
        }
    hostScope.launch {
        app.postUpdates.collect { event ->
            if (!event.belongsTo(app.account.state.value.session)) return@collect
            val eventPostId = event.value.optString("postId")
            when (event.name) {
                "zandfeed:update_post" -> {
                    if (event.value.optString("id") == id) reload()
                }
                // Reply changes trigger a debounced reload unless a reply is being written
                "zandfeed:reply", "zandfeed:reply_updated", "zandfeed:reply_deleted" ->
                    if (eventPostId == id && !repository.state.value.replying) {
                        // Cancelling the pending job restarts the 250 ms wait, so a burst of reply
                        // events yields one reload.
                        refresh?.cancel()
                        refresh = scope.launch { delay(250); reload() }
                    }
                "post:patch" -> repository.patch(eventPostId, event.value)
                "post:removed" -> repository.remove(eventPostId)
            }
        }
    }
}
