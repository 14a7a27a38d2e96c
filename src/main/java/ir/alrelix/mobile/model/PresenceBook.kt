/*
 * Keeps a bounded, insertion-ordered book of presence rows per user id and folds them into user
 * records parsed elsewhere. put accepts updates that are not older by revision and keeps known
 * fields the update leaves out. clearActivity marks an id whose activity must stay hidden until a
 * newer update with explicit activity arrives. merge and project then let stored rows with an
 * equal or higher revision override a user's status, activity and mobile flag.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

class PresenceBook(
    private val owner: String,
    private val capacity: Int = 512,
) {
    init {
        require(capacity in 1..2048)
    }
    private val rows = LinkedHashMap<String, PresenceView>()
    /**
     * Id to the row revision at the time of clearing (0 if no row existed); while present,
     * activity stays hidden for that id.
     */
    private val cleared = LinkedHashMap<String, Long>()

    fun snapshot(): Map<String, PresenceView> = rows.toMap()

    fun put(view: PresenceView): Boolean {
        val current = rows[view.id]
        // Equal revisions pass, so a same-revision update can still fill in fields.
        if (current != null && view.revision < current.revision) return false
        // With no clear mark the bound is -1, so any known activity counts; cleared at revision 5,
        // an update at 5 does not lift the mark but one at 6 does.
        val clearedNow = view.activityKnown && view.revision > (cleared[view.id] ?: -1L)
        // Once activity has been known for an id, it stays known even if later updates omit it.
        val knownActivity = view.activityKnown || current?.activityKnown == true || cleared.containsKey(view.id) || view.status == "offline"
        val myPreference = if (view.id == owner) view.preference ?: current?.preference else null
        // Offline rows, and rows still under a clear mark, carry no activity and are not marked as
        // on mobile.
        val activity = if (view.status != "offline" && (cleared[view.id] == null || clearedNow))
            if (view.activityKnown) view.activity else current?.activity
        else null
        val onlineOnMobile = if (view.status != "offline" && (cleared[view.id] == null || clearedNow))
            view.onlineOnMobile ?: current?.onlineOnMobile
        else false
        val updated = view.copy(
            preference = myPreference,
            activity = activity,
            activityKnown = knownActivity,
            onlineOnMobile = onlineOnMobile,
        )
        // An identical row changes nothing and keeps its place in the eviction order.
        if (updated == current) return false
        // Removing before inserting moves the id to the newest end, since re-putting an existing
        // key keeps its old position.
        rows.remove(view.id)
        rows[view.id] = updated
        if (clearedNow) cleared.remove(view.id)
        // Evicts the least recently changed rows and drops their clear marks with them.
        while (rows.size > capacity) {
            val oldest = rows.keys.first()
            rows.remove(oldest)
            cleared.remove(oldest)
        }
        return true
    }

    fun clearActivity(id: String): Boolean {
        if (!PostFields.validId(id)) return false
        // Invalid ids return false and are never stored; a valid id with no row still gets a mark
        // at revision 0.
        cleared[id] = rows[id]?.revision ?: 0
        while (cleared.size > capacity) cleared.remove(cleared.keys.first())
        val current = rows[id] ?: return true
        // Assigning an existing key leaves its eviction position unchanged.
        rows[id] = current.copy(activity = null, activityKnown = true, onlineOnMobile = false)
        return true
    }

    fun merge(user: PublicUser): PublicUser {
        val current = rows[user.id]
        // Ties go to the stored row.
        val status = if (current != null && current.revision >= user.presenceRevision) current.status else user.status
        val visible = status != "offline" && cleared[user.id] == null
        val activity = if (visible) {
            if (current?.activityKnown == true && current.revision >= user.presenceRevision) current.activity
            else user.activity
        } else null
        val onlineOnMobile = if (visible) {
            if (current?.onlineOnMobile != null && current.revision >= user.presenceRevision) current.onlineOnMobile
            else user.onlineOnMobile
        } else false
        return user.copy(
            status = status,
            activity = activity,
            presenceRevision = maxOf(user.presenceRevision, current?.revision ?: 0),
            onlineOnMobile = onlineOnMobile,
        )
    }

    fun project(value: JSONObject): JSONObject {
        val parsed = PublicUser.parse(value)
        val merged = merge(parsed)
        // Round-trips through a string so the caller's object is not modified.
        val out = JSONObject(value.toString())
            .put("status", merged.status)
            .put("presenceRevision", merged.presenceRevision)
            .put("onlineOnMobile", merged.onlineOnMobile)
        // Activity is only rewritten when merging changed it, as an object with type "playing", or
        // JSON null when hidden.
        if (merged.activity != parsed.activity) {
            out.put(
                "activity",
                merged.activity?.let { JSONObject().put("type", "playing").put("name", it) } ?: JSONObject.NULL,
            )
        }
        return out
    }
}
