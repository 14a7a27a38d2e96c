/*
 * Keeps one RoomSnapshot state flow for the signed-in account and updates it from socket requests
 * and account events. Each setAccountLambda method handles one kind of event by handing a suspend
 * block to launchAccountOp. That helper drops the block if the generation counter or bridge has
 * changed since the block was created, and turns non-cancellation failures into a snapshot error.
 * Many handlers also check that the snapshot's session token still matches the session they were
 * bound to before writing. Most then call scheduleWatches. All work runs on the main dispatcher,
 * so snapshot reads and copy-writes between suspension points are not interleaved with other
 * handlers.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Together, generation and bridge identify which account setup a launched handler belongs to; a
 * handler whose pair no longer matches does nothing.
 */
class RoomRepository {
    /**
     * SupervisorJob keeps one failed handler from cancelling its siblings. Main.immediate starts a
     * launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Every update replaces the whole value with a copy, so fields not named in a copy keep their
     * previous values.
     */
    private val mutable = MutableStateFlow(RoomSnapshot())
    /**
     * Compared by identity (===), never by equality, against the socket a handler was started for.
     */
    private var bridge: SocketBridge? = null
    private val presenceScopes = LinkedHashMap<String, Set<String>>()
    private var session: SessionRecord? = null
    /**
     * A handler captures this value when it is created; if the field has moved on by the time the
     * coroutine starts, the handler returns without running.
     */
    private var generation = 0L
    private var watchDirty = false
    private var watchJob: kotlinx.coroutines.Job? = null

    /**
     * Runs [block] only while the account generation and socket it was started for are still
     * current; any failure other than cancellation is shown as an error on the snapshot.
     */
    private fun launchAccountOp(
        socket: SocketBridge,
        expected: Long,
        block: suspend () -> Unit,
    ) {
        scope.launch {
            // The check runs only once, at coroutine start. A block that suspends must recheck if
            // it must not write after a newer account setup begins, as setAccountLambda5 does.
            if (generation != expected || bridge !== socket) return@launch
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so job cancellation propagates instead of being
                // reported as a read error.
                throw e
            } catch (e: Exception) {
                // Only the error field changes here; boards, messages and statuses from before the
                // failure stay in place.
                mutable.value =
                    mutable.value.copy(error = "An update could not be read. Reconnect and try again.")
            }
        }
    }

    /**
     * Subscribes to the session topic, then loads boards and conversations and publishes them as a
     * connected snapshot for boundSession.
     */
    private fun setAccountLambda5(
        b: SocketBridge,
        boundSession: SessionRecord,
        generation: Long,
        warmNotifications: Boolean,
        queue: BackgroundWarmupQueue,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // refreshing is set only after subscribe returns, so a failing subscribe leaves
                // the flag untouched.
                b.subscribe(boundSession.topic).also { mutable.value = mutable.value.copy(refreshing = true) }
                val boardsPayload = b.request("room.boards", emptyArray())
                val conversationsPayload = b.request("conversation.list", emptyArray())

                // The two requests above suspend, so a newer account setup may have started
                // meanwhile. Without this recheck its state would be overwritten by stale lists.
                if (generation == this.generation && bridge === b) {
                    mutable.value =
                        mutable.value.copy(
                            session = boundSession,
                            connected = true,
                            boards = boardsPayload.items("boards").map(BoardItem::fromJson),
                            conversations =
                                conversationsPayload.items("conversations")
                                    .map(ConversationItem::fromJson),
                            loading = false,
                            refreshing = false,
                            error = null,
                        )
                }
                // The token check confirms that the session just written, or one from the same
                // token, is still the current one before watches and warmups start.
                if (generation == this.generation && bridge === b && mutable.value.session?.token == boundSession.token) {
                    scheduleWatches()
                    if (warmNotifications) {
                        queue.warmPollingIds().forEach(::warmNotificationSubjectAsync)
                    }
                }
            }.invoke()
        }
    }

    /**
     * Warms direct notification subjects; its only guard is the launch-time generation and bridge
     * check.
     */
    private fun setAccountLambda6(
        queue: BackgroundWarmupQueue,
        b: SocketBridge,
        generation: Long,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                queue.warmDirectIds().forEach(::warmNotificationSubjectAsync)
            }.invoke()
        }
    }

    private fun setAccountLambda7(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        it: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // If the user's own presence is Invisible at this moment, invisible mode is sent
                // again. runCatching keeps a failed request from becoming a snapshot error.
                if (presence.expires(boundSession.session.user.id, System.currentTimeMillis()) == PresenceStatus.Invisible) {
                    // This goes through the current bridge field, not b, so it reaches whichever
                    // socket is current when it runs.
                    runCatching { bridge?.request("status.set", arrayOf("mode" to "invisible")) }
                }
            }.invoke()
        }
    }

    private fun setAccountLambda8(
        warmNotifications: Boolean,
        queue: BackgroundWarmupQueue,
        selfId: String,
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (mutable.value.session?.token == boundSession.token) {
                    // Polling subjects are warmed only for events not authored by the user.
                    if (warmNotifications && payload.optString("authorId") != selfId) {
                        queue.warmPollingIds().forEach(::warmNotificationSubjectAsync)
                    }
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda9(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (mutable.value.session?.token == boundSession.token) {
                    // Presence is applied before conversations are hydrated, so the hydrated list
                    // is built after the new statuses are stored.
                    applyPresence(payload)
                    hydrateConversations()
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda10(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (mutable.value.session?.token == boundSession.token) {
                    applyPresence(payload)
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda11(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // refresh runs silently here, and watches are rescheduled only while the bound
                // session is still current.
                if (mutable.value.session?.token == boundSession.token) {
                    refresh(silent = true)
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda12(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                applyPresence(payload)
                hydrateConversations()
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda13(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // An empty payload skips the board reload but still reschedules watches.
                if (payload.length() > 0) {
                    refreshBoards()
                }
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda14(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                applyPresence(payload)
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda15(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // Unlike the handlers that compare tokens, this one writes presence for whatever
                // account is current once the launch check passes.
                mutable.value =
                    mutable.value.copy(
                        userStatuses =
                            presence.applyEvent(
                                payload = payload,
                                self = users(),
                                now = System.currentTimeMillis(),
                            ),
                    )
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda16(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                val current = mutable.value
                val message = payload.envelope("payload", direct = true)
                // For the user's own message, the matching pending entry is removed first so the
                // confirmed copy does not appear twice.
                val ready = if (message.author.id == boundSession.session.user.id) removePendingMessage(message) else current.messages
                // A message counts as visible only while a session exists and its other party is the
                // active peer. Only then is it added to the message list and marked seen.
                val visible = current.session != null && activePeerId == (if (message.author.id == boundSession.session.user.id) message.recipientId else message.author.id)
                mutable.value =
                    current.copy(
                        messages =
                            if (visible) {
                                (ready + message).distinctBy { it.id }
                                    .sortedBy { it.sequence }
                                    .takeLast(MAX_VISIBLE_HISTORY)
                            } else {
                                // An off-screen message leaves the visible list unchanged apart
                                // from the pending removal above.
                                ready
                            },
                        conversations =
                            current.conversations.withMessage(
                                item = message,
                                self = current.session?.session?.user?.id,
                                active = visible,
                            ),
                    )
                if (visible) {
                    // Seen-reminders for the user are cleared before the message is marked seen.
                    TwiqReminderPolicy.clearForSeen(boundSession.session.user.id)
                    scheduleWatches()
                    markSeenAsync(message.id, payload = message)
                } else {
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda17(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (payload.length() > 0) {
                    hydrateConversations()
                }
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda18(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (payload.length() > 0) {
                    refresh(silent = true)
                }
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda19(
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // applySync receives the polled users for this account, and its result replaces
                // every stored status.
                mutable.value =
                    mutable.value.copy(
                        userStatuses =
                            presence.applySync(
                                payload = payload,
                                users = polledUsers(users(), boundSession.session.user.id),
                                now = System.currentTimeMillis(),
                            ),
                    )
                scheduleWatches()
            }.invoke()
        }
    }

    private fun setAccountLambda20(
        peerId: String,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // getInt throws when a count is missing, and launchAccountOp turns that into the
                // snapshot error. Example: postCount 12 with 10 posts held and a board open
                // reopens that board, and the message count is then not checked.
                if (payload.getInt("postCount") > mutable.value.posts.size && mutable.value.activeBoardId != null) {
                    openBoard(mutable.value.activeBoardId.orEmpty())
                } else if (payload.getInt("messageCount") > mutable.value.messages.size && activePeerId == peerId) {
                    openConversation(peerId)
                }
                // These three calls run whichever branch was taken, including neither.
                hydrateConversations()
                scheduleWatches()
                markSeen()
            }.invoke()
        }
    }

    private fun setAccountLambda21(
        selfId: String,
        boundSession: SessionRecord,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                if (mutable.value.session?.token == boundSession.token) {
                    // observe receives the statuses object, or null when the payload has none.
                    mutable.value =
                        mutable.value.copy(
                            userStatuses =
                                presence.observe(
                                    users = polledUsers(users(), selfId),
                                    snapshot = payload.optJSONObject("statuses"),
                                    now = System.currentTimeMillis(),
                                ),
                        )
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda22(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // The board is reopened only when the server reports more posts than are held.
                // Example: postCount 5 with 5 posts held changes nothing, and watches are not
                // rescheduled.
                if (payload.getInt("postCount") > mutable.value.posts.size && mutable.value.activeBoardId != null) {
                    openBoard(mutable.value.activeBoardId.orEmpty())
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda23(
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // Only the bridge is rechecked here, so this handler also writes after a session
                // change on the same socket.
                if (bridge === b) {
                    // A missing statuses object is passed on as an empty JSONObject rather than
                    // null.
                    val statuses = payload.optJSONObject("statuses") ?: JSONObject()
                    mutable.value =
                        mutable.value.copy(
                            userStatuses =
                                presence.observe(
                                    users = users(),
                                    snapshot = statuses,
                                    now = System.currentTimeMillis(),
                                ),
                        )
                    scheduleWatches()
                }
            }.invoke()
        }
    }

    private fun setAccountLambda24(
        peerId: String,
        b: SocketBridge,
        generation: Long,
        payload: JSONObject,
    ) {
        launchAccountOp(b, generation) {
            suspend {
                // The conversation is reloaded only when it is still the active one and the server
                // count exceeds the messages held.
                if (payload.getInt("messageCount") > mutable.value.messages.size && activePeerId == peerId) {
                    openConversation(peerId)
                    scheduleWatches()
                }
            }.invoke()
        }
    }
}
