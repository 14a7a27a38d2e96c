/*
 * Starts one coroutine per stream in the given scope, covering account, call, social and post
 * state, media grants, room events and post updates. Room and post events are dropped unless they
 * belong to the current account session. The rest become repository changes, and some also call
 * reload. A friendship change closes posts, then reloads at once or sets refreshPending while the
 * profile is busy.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ProfileIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ProfileActivity.startProfileObservers(observerScope: CoroutineScope) {
    observerScope.launch { collectAccountState() }
    observerScope.launch { collectCallState() }
    observerScope.launch { collectSocialState() }
    observerScope.launch { collectPostState() }
    observerScope.launch { app.mediaGrant.collect(ProfileActivityMediaGrantCollector(this@startProfileObservers)) }
    observerScope.launch {
        app.rooms.events.collect { event ->
            if (!event.belongsTo(app.account.state.value.session)) return@collect
            when (event.name) {
                "profile:update" -> ProfileIdentity.parse(event.value)?.let { identity ->
                    repository.applyIdentity(identity)
                }
                "profile:history_changed" -> {
                    val changedUserId = event.value.optString("userId")
                    // Reload happens only when the repository reports that it invalidated history
                    // for that user.
                    if (repository.invalidateHistory(changedUserId)) reload()
                }
                "status:update" -> {
                    val statusUserId = event.value.optString("userId")
                    if (repository.invalidateHistoryForPresence(statusUserId)) reload()
                }
                "realtime:ready" -> {
                    // The return value is ignored here, so this event always reloads.
                    repository.invalidateHistory(selected)
                    reload()
                }
                in setOf("friend:accepted", "friend:removed") -> {
                    posts.close()
                    repository.friendshipChanged(
                        if (event.name == "friend:removed") {
                            event.value.optString("userId")
                        } else {
                            null
                        }
                    )

                    // Defer the reload while the profile is still loading
                    if (!repository.state.value.profileBusy) {
                        reload()
                    } else {
                        refreshPending = true
                    }
                }
            }
        }
    }
    observerScope.launch {
        app.postUpdates.collect { event ->
            if (!event.belongsTo(app.account.state.value.session)) return@collect
            val postId = event.value.optString("postId")
            when (event.name) {
                "post:removed" -> repository.removePost(postId)
                "post:patch" -> repository.patchPost(postId, event.value)
                "zandfeed:update_post", "zandfeed:new_post" -> {
                    // Launched in a separate coroutine so the collector does not wait for the load
                    // to finish.
                    scope.launch { repository.loadProfilePosts() }
                }
            }
        }
    }
}
