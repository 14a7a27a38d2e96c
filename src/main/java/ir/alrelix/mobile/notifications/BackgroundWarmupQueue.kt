/*
 * Holds message and call events while not ready, pruning queued entries that later events make
 * stale. Callers feed events through hold, then drain returns the rest in arrival order.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.model.DirectCall
import org.json.JSONObject

class BackgroundWarmupQueue {
    private val pending = ArrayDeque<Pair<String, JSONObject>>()

    /**
     * Returns true only when the event was queued; when ready, the queue is left untouched.
     */
    fun hold(ready: Boolean, event: String, value: JSONObject): Boolean {
        if (ready) return false
        when (event) {
            "friend:removed", "status:update", "notif:preferences" -> pending.clear()
            "group:changed" -> pending.removeAll { it.first == "group:message" && it.second.optString("groupId") == value.optString("groupId") }
            "dm:message_deleted" -> pending.removeAll { it.first == "dm:message" && it.second.optString("id") == value.optString("messageId") }
        }
        // A terminal call state drops queued call events with the same callId and is not held
        // itself.
        if (event in setOf("call:incoming", "call:state") && value.optString("state") in DirectCall.terminalStates) {
            pending.removeAll { it.first in setOf("call:incoming", "call:state") && it.second.optString("callId") == value.optString("callId") }
            return false
        }
        if (event !in setOf("dm:message", "group:message", "call:incoming", "call:state")) return false
        pending.addLast(event to value)
        // Capped at 64 entries: the 65th push evicts the oldest.
        while (pending.size > 64) pending.removeFirst()
        return true
    }

    fun drain(): List<Pair<String, JSONObject>> = pending.toList().also { pending.clear() }
    fun clear() = pending.clear()
}
