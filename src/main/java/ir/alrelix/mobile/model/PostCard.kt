/*
 * Represents one feed post and builds it from a server post object. Parsing checks ids, passes
 * each text field a length limit, and reduces media and reactions to plain Kotlin values. Text
 * reads, id checks, the emoji list and reaction cleanup all go through PostFields. A bad id or a
 * non-object media entry makes parse throw instead of returning a partial card.
 */
package ir.alrelix.mobile.model

import org.json.JSONArray
import org.json.JSONObject

data class PostCard(
    val id: String,
    val authorId: String,
    val author: String,
    val avatar: String?,
    val text: String,
    val at: Long,
    val visibility: String,
    val media: List<PostMedia>,
    val reactionCounts: Map<String, Int>,
    val myReactions: Set<String>,
    val replies: Int,
    val saved: Boolean?,
    val spoiler: Boolean
) {
    companion object {
        /** Parse one post object. Throws when the post or author id is malformed. */
        fun parse(value: JSONObject): PostCard {
            val id = value.getString("id")
            val userId = value.getString("userId")
            // If either id fails PostFields.validId, require throws IllegalArgumentException.
            require(PostFields.validId(id) && PostFields.validId(userId))
            // Author uses the nickname, then the username, then the literal "Member" when both are
            // blank.
            val author = PostFields.text(value, "authorNickname", 64).ifBlank {
                PostFields.text(value, "authorUsername", 64)
            }.ifBlank { "Member" }
            // An empty or missing media array falls back to the single mediaUrl fields
            val media = value.optJSONArray("media")?.takeIf { it.length() > 0 }?.let { array ->
                List(minOf(array.length(), 4)) { mediaIndex ->
                    val item = array.getJSONObject(mediaIndex)
                    // Only the first four entries are kept, so six items give four PostMedia. A
                    // non-object entry makes getJSONObject throw.
                    PostMedia(
                        url = PostFields.text(item, "url", 2048),
                        type = PostFields.text(item, "type", 32),
                        name = PostFields.text(item, "name", 200),
                        alt = PostFields.text(item, "altText", 300)
                    )
                }
            }
                ?: PostFields.text(value, "mediaUrl", 2048).takeIf { it.isNotBlank() }?.let { url ->
                    listOf(
                        PostMedia(
                            url = url,
                            type = PostFields.text(value, "mediaType", 32),
                            name = PostFields.text(value, "mediaName", 200),
                            alt = ""
                        )
                    )
                }
                ?: emptyList()
            // Missing reactions or myReactions become empty containers before
            // PostFields.reactionPatch processes them.
            val reactionPatch = PostFields.reactionPatch(
                JSONObject()
                    .put("reactions", value.optJSONObject("reactions") ?: JSONObject())
                    .put("myReactions", value.optJSONArray("myReactions") ?: JSONArray())
            )
            // Throws if the patched object lacks either key.
            val reactions = reactionPatch.getJSONObject("reactions")
            val mine = reactionPatch.getJSONArray("myReactions")
            // Only emojis in PostFields.reactions with positive counts are kept. replyCount is
            // clamped to 0..1,000,000. saved stays null unless it is a real boolean, and spoiler
            // accepts true or 1.
            return PostCard(
                id = id,
                authorId = userId,
                author = author,
                avatar = (value.opt("authorAvatarUrl") as? String)?.takeIf { it.isNotBlank() },
                text = PostFields.text(value, "text", 4000),
                at = value.optLong("createdAt").coerceAtLeast(0),
                visibility = if (value.optString("visibility") == "friends") "friends" else "public",
                media = media,
                reactionCounts = PostFields.reactions.mapNotNull { emoji ->
                    reactions.optInt(emoji).takeIf { it > 0 }?.let { emoji to it }
                }.toMap(),
                myReactions = (0 until mine.length()).map(mine::getString).toSet(),
                replies = value.optInt("replyCount").coerceIn(0, 1_000_000),
                saved = value.opt("saved") as? Boolean,
                spoiler = value.opt("spoiler") == true || value.optInt("spoiler") == 1
            )
        }
    }
}
