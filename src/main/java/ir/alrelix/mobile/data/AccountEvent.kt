/*
 * Carries a named JSON account event tagged with the user and token it was made for; belongsTo
 * rejects a null record or any other user or token.
 */
package ir.alrelix.mobile.data

import org.json.JSONArray
import org.json.JSONObject

class AccountEvent(
    private val owner: String,
    private val token: String,
    val name: String,
    val value: JSONObject,
) {
    fun belongsTo(record: SessionRecord?): Boolean =
        record != null && record.userId == owner && record.token == token

    /**
     * Keeps owner, token and value out of logged text.
     */
    override fun toString(): String = "AccountEvent(name=$name, payload=redacted)"

    companion object {
        fun watchSnapshot(record: SessionRecord, presence: JSONObject): AccountEvent =
            AccountEvent(
                owner = record.userId,
                token = record.token,
                name = "presence:snapshot",
                value = JSONObject().put("presenceSnapshot", JSONArray().put(presence)),
            )
    }
}
