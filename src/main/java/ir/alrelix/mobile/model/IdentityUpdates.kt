package ir.alrelix.mobile.model

import org.json.JSONObject
import java.util.LinkedHashMap

/** Bounded coalescing buffer of identity updates, ordered by sequence. */
class IdentityUpdates(private val capacity: Int = 512) {
    private data class Entry(val sequence: Long, val identity: ProfileIdentity)
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Starts at 0 and the first put stores 1, so a boundary of 0 matches every retained entry.
     */
    var sequence: Long = 0L
        private set

    init {
        require(capacity in 1..2048)
    }

    /** Drops all entries and resets the sequence. */
    fun clear() {
        entries.clear()
        sequence = 0L
    }

    /** Coalesces the identity but allocates a new sequence, so update order stays correct. */
    fun put(identity: ProfileIdentity): Boolean {
        val previous = entries[identity.id]?.identity
        val merged = if (previous == null) identity else ProfileIdentity.parse(identity.merge(previous.merge(JSONObject())))!!
        // An unchanged identity is not re-queued, so repeating the same update
        // does not evict newer entries of other users.
        if (previous != null && previous.fields == merged.fields && previous.framingFields == merged.framingFields) return false
        // Removing first moves the id to the end of insertion order, because re-putting an
        // existing key keeps its old position.
        entries.remove(identity.id)
        entries[identity.id] = Entry(++sequence, merged)
        // Insertion order follows ascending sequence, so this evicts the oldest update first.
        while (entries.size > capacity) entries.remove(entries.keys.first())
        return true
    }

    /** Returns exactly the retained identity newer than the supplied watermark. */
    fun after(id: String, boundary: Long): ProfileIdentity? = entries[id]?.takeIf { it.sequence > boundary }?.identity

    /** Returns the retained identity for the id, if any. */
    fun latest(id: String): ProfileIdentity? = entries[id]?.identity

    /** Merges a queued identity newer than the boundary into the given profile. */
    fun mergeAfter(user: JSONObject, boundary: Long): JSONObject =
        after(user.optString("userId"), boundary)?.merge(user) ?: user

    fun size(): Int = entries.size
}
