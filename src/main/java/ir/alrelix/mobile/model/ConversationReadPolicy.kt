/*
 * Permits reading only while the conversation is visible, focused, at latest, not loading or
 * revoked, and the visible peer equals the loaded one.
 */
package ir.alrelix.mobile.model

object ConversationReadPolicy {
    fun allowed(
        visible: Boolean,
        focused: Boolean,
        atLatest: Boolean,
        visiblePeer: String?,
        loadedPeer: String?,
        loading: Boolean,
        revoked: Boolean
    ): Boolean = visible && focused && atLatest && !loading && !revoked && visiblePeer != null && visiblePeer == loadedPeer
}
