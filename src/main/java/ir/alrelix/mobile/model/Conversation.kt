/*
 * Parses a conversation epoch and its time window from JSON. It throws unless the epoch is
 * non-blank and at most 256 characters and expiresAt follows a non-negative startedAt.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class Conversation(val epoch: String, val startedAt: Long, val expiresAt: Long) {
    companion object {
        fun parse(value: JSONObject) = Conversation(value.getString("epoch"), value.getLong("startedAt"), value.getLong("expiresAt")).also {
            require(it.epoch.isNotBlank() && it.epoch.length <= 256 && it.startedAt >= 0 && it.expiresAt > it.startedAt)
        }
    }
}
