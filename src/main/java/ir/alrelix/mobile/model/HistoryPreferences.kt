/*
 * Turns a JSON object into history settings and stops with an IllegalArgumentException from
 * require when a field has the wrong type; both audience fields are read through Audience.parse.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class HistoryPreferences(
    val tracking: Boolean,
    val visibility: Audience,
    val revision: Long,
    val effectiveVisibility: Audience,
    val pausedByPresence: Boolean,
) {
    companion object {
        fun parse(value: JSONObject): HistoryPreferences {
            val revision = value.opt("revision")
            // The revision must be a finite, whole, non-negative number: NaN fails the abs check,
            // and 2.5 fails because its toLong gives 2 and 2.0 is not 2.5.
            require(revision is Number && Math.abs(revision.toDouble()) <= Double.MAX_VALUE && revision.toDouble() == revision.toLong().toDouble() && revision.toLong() >= 0)
            val tracking = value.opt("tracking")
            require(tracking is Boolean)
            val visibility = Audience.parse(value.opt("visibility"))
            val paused = value.opt("pausedByPresence")
            require(paused is Boolean)
            return HistoryPreferences(tracking, visibility, revision.toLong(), Audience.parse(value.opt("effectiveVisibility")), paused)
        }
    }
}
