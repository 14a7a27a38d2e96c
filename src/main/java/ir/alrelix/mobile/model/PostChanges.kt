/*
 * Stores per-post field overrides and deletions, each stamped with a sequence number that rises by
 * one on every patch or remove, and replays them onto post JSON. patch checks the changes through
 * PostFields.patch before keeping them, remove marks a post deleted and drops its stored updates,
 * and apply turns those records into a patched copy, the unchanged post, or null.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

/** Monotonic post changes (reactions, saves, reply counts and deletes) replayed over post JSON. */
class PostChanges {
    private data class Field(val at: Long, val value: Any)

    private val updates = mutableMapOf<String, MutableMap<String, Field>>()
    private val removed = mutableSetOf<String>()
    var sequence = 0L
        private set

    fun clear() {
        updates.clear()
        removed.clear()
        sequence = 0L
    }

    fun patch(id: String, changes: JSONObject) {
        require(PostFields.validId(id))
        val validated = PostFields.patch(JSONObject(), changes)
        sequence++
        val fields = updates.getOrPut(id) { mutableMapOf() }
        for (key in listOf("reactions", "myReactions", "saved", "replyCount")) {
            if (validated.has(key)) fields[key] = Field(sequence, validated.get(key))
        }
        // The map is insertion-ordered, so this drops the id first patched; patching an id again
        // does not move it to the end.
        while (updates.size > 512) updates.remove(updates.keys.first())
    }

    fun remove(id: String) {
        require(PostFields.validId(id))
        sequence++
        removed.add(id)
        updates.remove(id)
        while (removed.size > 512) removed.remove(removed.first())
    }

    fun apply(post: JSONObject, boundary: Long = 0L): JSONObject? {
        val id = post.getString("id")
        if (id in removed) return null
        val fields = updates[id] ?: return post
        val changes = JSONObject()
        // With the default boundary of 0 every update counts, since sequence is at least 1 after
        // any patch.
        for ((key, update) in fields) if (update.at > boundary) changes.put(key, update.value)
        if (changes.length() == 0) return post
        return PostFields.patch(post, changes)
    }
}
