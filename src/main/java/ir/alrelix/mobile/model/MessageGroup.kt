/*
 * Builds a message group from server JSON and throws instead of repairing bad input. The group
 * must have 1 to 20 members, with no repeated ids, and the owner must be one of them.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class MessageGroup(
    val id: String,
    val name: String,
    val owner: String,
    val members: List<PublicUser>,
    val unread: Int = 0,
) {
    companion object {
        fun parse(value: JSONObject): MessageGroup {
            val id = value.getString("id")
            val owner = value.getString("ownerId")
            val name = value.getString("name")
            require(PostFields.validId(id) && PostFields.validId(owner) && name.isNotBlank() && name.length <= 60)
            val array = value.getJSONArray("members")
            require(array.length() in 1..20)
            val members = (0 until array.length()).map { PublicUser.parse(array.getJSONObject(it)) }
            // A duplicate member id, or an owner missing from the member list, fails here.
            require(members.map(PublicUser::id).toSet().size == members.size && members.any { it.id == owner })
            // A missing or negative unreadCount becomes 0.
            return MessageGroup(id, name, owner, members, value.optInt("unreadCount").coerceAtLeast(0))
        }
    }
}
