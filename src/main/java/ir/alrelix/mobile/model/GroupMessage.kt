/*
 * Builds a group chat message from JSON. Construction fails unless the ids are valid, the
 * timestamp is positive and the embedded user's id equals fromUserId.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class GroupMessage(
    val id: String,
    val groupId: String,
    val author: PublicUser,
    val text: String,
    val at: Long,
    val clientId: String?,
    val suppressed: Boolean
) {
    companion object {
        fun parse(value: JSONObject): GroupMessage {
            val id = value.getString("id")
            val groupId = value.getString("groupId")
            val fromUserId = value.getString("fromUserId")
            val author = PublicUser.parse(value.getJSONObject("user"))
            val at = value.getLong("createdAt")
            // A clientId that is not a string, or is outside 1 to 80 characters, becomes null
            // rather than failing.
            val clientId = (value.opt("clientId") as? String)?.takeIf { candidate -> candidate.length in 1..80 }
            require(listOf(id, groupId, fromUserId).all { PostFields.validId(it) }
            && author.id == fromUserId && at > 0)
            val suppressed = value.optBoolean("deliverySuppressed")
            // Suppressed delivery replaces the text with an empty string; otherwise the text is
            // cut to 4000 characters.
            return GroupMessage(id, groupId, author, if (suppressed) "" else value.optString("text").take(4000), at, clientId, suppressed)
        }
    }
}
