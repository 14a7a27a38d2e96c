/*
 * Holds one chat message and builds it from a server JSON object. The parser returns null for
 * system entries and for entries lacking a positive sequence, a non-blank epoch or a valid id. It
 * then truncates strings and drops optional ids that fail validation.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val epoch: String,
    val sequence: Long,
    val name: String,
    val text: String,
    val attachment: MessageAttachment? = null,
    val userId: String? = null,
    val at: Long = 0,
    val reply: RoomReply? = null,
    val reactions: List<RoomReaction> = emptyList(),
    val reactionRevision: Long = 0,
    val fileId: String? = null,
    val attachmentRemoved: Boolean = false
) {
    companion object {
        fun parse(value: JSONObject): ChatMessage? {
            if (value.optString("type") == "system") return null
            val sequence = value.optLong("conversationSequence")
            val epoch = value.optString("conversationEpoch")
            // A missing conversationSequence reads as 0 through optLong, so this check rejects it
            // along with negative values.
            if (sequence <= 0 || epoch.isBlank()) return null
            // Unlike the opt lookups, getString throws JSONException when id is absent, so such
            // input fails instead of returning null.
            val id = value.getString("id")
            if (!PostFields.validId(id)) return null
            // Text is taken only when it is a JSON string, otherwise it becomes empty. Name
            // defaults to Member and is capped at 64 characters, text at 2000. Negative at and
            // reactionRevision values clamp to 0.
            return ChatMessage(
                id = id,
                epoch = epoch,
                sequence = sequence,
                name = value.optString("username", "Member").take(64),
                text = (value.opt("text") as? String ?: "").take(2000),
                attachment = MessageAttachment.parse(value, true),
                userId = (value.opt("userId") as? String)?.takeIf { PostFields.validId(it) },
                at = value.optLong("at").coerceAtLeast(0),
                reply = RoomReply.parse(value.optJSONObject("replyTo")),
                reactions = RoomReaction.parse(value),
                reactionRevision = value.optLong("reactionRevision").coerceAtLeast(0),
                fileId = (value.opt("fileId") as? String)?.takeIf { PostFields.validId(it) },
                attachmentRemoved = value.optBoolean("fileDeleted")
            )
        }
    }
}
