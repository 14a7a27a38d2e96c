/*
 * Holds the allowed reaction emojis and checks incoming post changes. patch returns a checked copy
 * of a post with reactions, saved and reply counts applied, and reactionPatch filters the reaction
 * part of it. Bad values throw instead of being dropped.
 */
package ir.alrelix.mobile.model

import org.json.JSONArray
import org.json.JSONObject

object PostFields {
    val reactions = listOf("👍", "❤️", "😂", "😮", "🔥", "🎉")
    /**
     * Matches reactions by index: "heart" names the second emoji.
     */
    val reactionNames = listOf("thumbs up", "heart", "laugh", "surprise", "fire", "celebration")

    fun validId(id: String) = id.matches(Regex("[A-Za-z0-9_-]{1,128}"))

    // String value at key truncated to limit, or empty when absent or not a string.
    fun text(value: JSONObject, key: String, limit: Int = 4_000) = (value.opt(key) as? String).orEmpty().take(limit)

    /**
     * Both reactions and myReactions must be present, or the getters throw JSONException. A count
     * may be a number or an array whose length is the count: an array of three ids gives 3, while
     * 2.5 fails the whole-number check. Zero counts and emojis not in the list are left out.
     */
    fun reactionPatch(value: JSONObject): JSONObject {
        val counts = value.getJSONObject("reactions")
        val accepted = JSONObject()
        for (emoji in reactions) {
            val raw = counts.opt(emoji) ?: continue
            val count = when (raw) {
                is Number -> raw.toLong()
                is JSONArray -> raw.length().toLong()
                else -> throw IllegalStateException("Invalid reaction count")
            }
            require(count in 0..1_000_000 && (raw !is Number || raw.toDouble() == count.toDouble()))
            if (count > 0) accepted.put(emoji, count)
        }
        val myRaw = value.getJSONArray("myReactions")
        require(myRaw.length() <= 6)
        val mine = List(myRaw.length()) { myRaw.getString(it) }
        require(mine.all { it in reactions })
        // Repeated emojis in myReactions are kept once.
        return JSONObject().put("reactions", accepted).put("myReactions", JSONArray(mine.distinct()))
    }

    fun patch(post: JSONObject, changes: JSONObject): JSONObject {
        // Rebuilding from the string gives a deep copy, so the caller's post is never changed.
        val next = JSONObject(post.toString())
        // Reactions and myReactions are only applied together.
        if (changes.has("reactions") && changes.has("myReactions")) {
            val valid = reactionPatch(changes)
            next.put("reactions", valid.getJSONObject("reactions"))
            next.put("myReactions", valid.getJSONArray("myReactions"))
        }
        if (changes.has("saved")) {
            require(changes.opt("saved") is Boolean)
            next.put("saved", changes.getBoolean("saved"))
        }
        if (changes.has("replyCount")) {
            val count = changes.opt("replyCount") as? Number
            require(count != null && count.toLong() in 0..1_000_000 && count.toDouble() == count.toLong().toDouble())
            next.put("replyCount", count.toLong())
        }
        return next
    }
}
