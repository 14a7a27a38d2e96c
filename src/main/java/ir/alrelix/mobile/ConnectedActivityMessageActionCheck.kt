/*
 * Wraps messageActionsCurrent in a closure so callers can check the same session, peer and message
 * later.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

internal fun ConnectedActivity.messageActionCheck(token: SessionRecord, peerId: String, message: DirectMessage): () -> Boolean = { messageActionsCurrent(token, peerId, message) }
