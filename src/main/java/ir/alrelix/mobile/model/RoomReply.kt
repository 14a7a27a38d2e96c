/*
 * Parses a quoted-reply preview, returning null when the object is missing or its id is invalid.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class RoomReply(val id: String, val name: String, val text: String) {
    companion object {
        fun parse(value: JSONObject?): RoomReply? {
            if (value == null) return null
            val id = value.optString("id")
            if (!PostFields.validId(id)) return null
            return RoomReply(
                id = id,
                name = ((value.opt("username") as? String).orEmpty().ifBlank { "Member" }).take(64),
                text = ((value.opt("text") as? String).orEmpty()).take(2_000),
            )
        }
    }
}
