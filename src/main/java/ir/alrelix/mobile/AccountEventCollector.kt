/*
 * Routes realtime account events into the application's stores while the user is signed in. Each
 * accepted event first goes to the direct-call and account-sync handlers. It is then dispatched by
 * name to the presence, messaging, group, feed, friend and profile handlers on the shared
 * NativeApplication. Follow-up work runs as coroutines on app.scope. Friend and identity refreshes
 * each cancel their previous job before launching, so only the newest one is left running.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountEvent
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.ProfileIdentity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AccountEventCollector(private val app: NativeApplication) : FlowCollector<AccountEvent> {
    override suspend fun emit(event: AccountEvent) {
        // Events are dropped unless the status is SIGNED_IN and belongsTo accepts the current
        // session; in that case no handler below sees them.
        if (app.account.state.value.status != SessionState.Status.SIGNED_IN ||
            !event.belongsTo(app.account.state.value.session)
        ) {
            return
        }
        val name = event.name
        val value = event.value
        // An Exception thrown by any handler is caught and discarded, so it does not leave emit
        // and collection goes on with later events.
        try {
            // Every accepted event reaches these two handlers whatever its name; the when below
            // only adds name-specific work.
            app.directCalls.apply(event)
            app.accountSync.apply(event)
            when (name) {
                "presence:snapshot", "status:update" -> {
                    app.presence.apply(event)
                    if (name == "status:update") {
                        val userId = value.optString("userId")
                        // The history refresh is launched only when the invalidation call returns
                        // true.
                        if (app.social.invalidateHistoryForPresence(userId)) {
                            app.scope.launch { refreshPresenceHistoryTask(app, userId) }
                        }
                    }
                }
                "presence:profile" -> app.presence.setAccount(app.account.state.value.session, value)
                "dm:message" -> {
                    app.social.realtimeMessage(value)
                    // A payload that fails to parse only skips the notice; the message is still
                    // stored and the conversations are still scheduled.
                    runCatching { DirectMessage.parse(value) }.getOrNull()?.let(app.messageNotices::receive)
                    // Only messages addressed to the signed-in user are acknowledged; with no
                    // session the right side is null and never equals the string from optString.
                    if (value.optString("toUserId") == app.account.state.value.session?.userId) {
                        app.rooms.acknowledgeDirectMessage(value.optString("id"))
                    }
                    app.scheduleConversations()
                }
                "dm:message_deleted" -> {
                    app.social.realtimeDeleted(value); val deletedMessageId = value.optString("messageId")
                    app.messageNotices.deleted(deletedMessageId)
                    // Drafts whose value is the deleted message id are removed, so no draft reply
                    // keeps pointing at that message.
                    app.draftReplies.entries.removeAll { it.value == deletedMessageId }; app.scheduleConversations()
                }
                "dm:read" -> app.social.realtimeRead(value)
                "dm:delivery" -> app.social.realtimeDelivery(value)
                "group:message" -> { runCatching { GroupMessage.parse(value) }.getOrNull()?.let { app.messageNotices.receiveGroup(it, value.optString("groupName")) }; app.scheduleGroups() }
                "group:changed" -> { app.messageNotices.cancelGroup(value.optString("groupId")); app.scheduleGroups() }
                "activity:update" -> app.schedulePresence()
                "room:game_changed" -> app.scheduleActivities()
                "friend:request" -> {
                    app.friendRefresh?.cancel()
                    // Cancelling first keeps one friend refresh in flight, so a burst of requests
                    // leaves only the last launched job running.
                    app.friendRefresh = app.scope.launch { refreshFriendsTask(app) }
                }
                "music:state" -> app.activities.music(value)
                "profile:update" -> {
                    ProfileIdentity.parse(value)?.let { updated ->
                        app.social.applyIdentity(updated)
                        // Only an update to the signed-in user's own identity restarts the
                        // identity refresh.
                        if (updated.id == app.account.state.value.session?.userId) {
                            app.identityRefresh?.cancel()
                            app.identityRefresh = app.scope.launch { refreshIdentityTask(app) }
                        }
                    }
                }
                "profile:history_changed" -> {
                    val userId = value.optString("userId")
                    if (app.social.invalidateHistory(userId)) {
                        app.scope.launch { refreshHistoryTask(app, userId) }
                    }
                }
                "realtime:ready" -> {
                    app.scope.launch { realtimeReadyTask(app) }
                    app.scheduleGroups()
                    app.scheduleActivities()
                    // When the profile held in social state has a user id and invalidateHistory
                    // returns true for it, that user's history is refreshed too.
                    val overview = app.social.state.value.profile
                        ?.optJSONObject("user")?.optString("userId")
                    if (overview != null && app.social.invalidateHistory(overview)) {
                        app.scope.launch { refreshHistoryTask(app, overview) }
                    }
                }
                "zandfeed:new_post", "zandfeed:update_post" -> {
                    app.social.postsChanged(); app.mutablePostUpdates.tryEmit(event)
                }
                "zandfeed:reply_updated" -> app.mutablePostUpdates.tryEmit(event)
                "zandfeed:reply_deleted", "zandfeed:reply" -> {
                    // Reply events are rewrapped as post:patch events carrying the signed-in
                    // user's id and token with the same payload, and are also emitted raw to
                    // post-update listeners.
                    app.postChanged(AccountEvent(app.account.state.value.session!!.userId, app.account.state.value.session!!.token, "post:patch", value))
                    app.mutablePostUpdates.tryEmit(event)
                }
                "zandfeed:reaction" ->
                    app.postChanged(AccountEvent(app.account.state.value.session!!.userId, app.account.state.value.session!!.token, "post:patch", value))
                "zandfeed:delete_post" ->
                    app.postChanged(AccountEvent(app.account.state.value.session!!.userId, app.account.state.value.session!!.token, "post:removed", value))
                "friend:accepted", "friend:removed" -> {
                    if (name == "friend:removed") {
                        app.presence.clearActivity(value.optString("userId")); app.messageNotices.cancelPeer(value.optString("userId"))
                        app.messageNotices.contactChanged()
                    }
                    // Both acceptances and removals invalidate the image and post caches and bump
                    // postAccessRevision before the friends list is refreshed.
                    app.schedulePresence(); app.images.invalidate(); app.postAccessRevision++; app.posts.invalidate()
                    // friendshipChanged gets the peer id only for a removal with a non-blank id,
                    // and null otherwise.
                    app.social.friendshipChanged(value.optString("userId").takeIf { name == "friend:removed" && it.isNotBlank() })
                    app.friendRefresh?.cancel()
                    app.friendRefresh = app.scope.launch { refreshFriendsTask(app) }
                }
                else -> Unit
            }
        } catch (_: Exception) {
        }
    }
}
