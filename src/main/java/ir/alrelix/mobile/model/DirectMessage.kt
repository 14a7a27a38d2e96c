/*
 * Models a one-to-one message and builds it from a JSON object. Records whose ids or timestamp
 * fail validation are rejected, while optional fields are clamped or dropped.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class DirectMessage(
    val id: String,
    val from: String,
    val to: String,
    val text: String,
    val at: Long,
    val type: String,
    val deliveredAt: Long = 0,
    val replyToId: String? = null,
    val deletedAt: Long = 0,
    val attachment: MessageAttachment? = null
) {
    /**
     * Matches messages in either direction between the two users, so both sides of a conversation
     * are selected.
     */
    fun belongsTo(owner: String, peer: String): Boolean =
        (from == owner && to == peer) || (from == peer && to == owner)

    companion object {
        fun parse(value: JSONObject): DirectMessage {
            val id = value.getString("id")
            val from = value.getString("fromUserId")
            val to = value.getString("toUserId")
            val at = value.getLong("createdAt")
            // Each id must be 1 to 128 letters, digits, underscores or hyphens, and createdAt must
            // be positive, or require throws IllegalArgumentException. Missing keys already throw
            // JSONException from getString or getLong.
            require(listOf(id, from, to).all { candidate -> Regex("[A-Za-z0-9_-]{1,128}").matches(candidate) } && at > 0)
            return DirectMessage(
                id = id,
                from = from,
                to = to,
                text = (value.opt("text") as? String ?: "").take(4000),
                at = at,
                type = value.optString("type", "text"),
                deliveredAt = value.optLong("deliveredAt").coerceAtLeast(0),
                replyToId = (value.opt("replyToId") as? String)
                    ?.takeIf { candidate -> Regex("[A-Za-z0-9_-]{1,128}").matches(candidate) },
                deletedAt = value.optLong("deletedAt").coerceAtLeast(0),
                attachment = MessageAttachment.parse(value)
            )
        }
    }
}
