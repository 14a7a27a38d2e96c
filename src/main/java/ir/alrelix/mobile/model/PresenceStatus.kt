/*
 * Holds the status vocabulary: values a user can choose for themselves, values shown to others
 * with "offline" instead of "appear_offline", display labels, and revision number checks.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

object PresenceStatus {
    val choices = listOf("online", "busy", "do_not_disturb", "appear_offline")
    val publicValues = setOf("online", "busy", "do_not_disturb", "offline")
    fun label(value: String) = when (value) {
        "online" -> "Online"
        "busy" -> "Busy"
        "do_not_disturb" -> "Do not disturb"
        "appear_offline" -> "Appear offline"
        "offline" -> "Offline"
        else -> "Status unavailable"
    }

    // Missing revisions count as 0; others must be exact non-negative integers below 2^53.
    fun revision(value: Any?): Long? = when {
        value == null || value == JSONObject.NULL -> 0
        // The double comparison rejects fractions: 3.5 becomes 3, and 3.0 differs from 3.5, so the
        // result is null.
        value is Number -> value.toLong().takeIf { it >= 0 && it < 9007199254740992L && it.toDouble() == value.toDouble() }
        else -> null
    }
}
