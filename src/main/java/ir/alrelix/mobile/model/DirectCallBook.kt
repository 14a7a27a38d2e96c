/*
 * Holds at most one current call and drops updates that are stale, duplicated or for calls already
 * closed. Every change increments sequence. A caller can pass the value it saw earlier as a
 * boundary, so put or empty is refused if anything changed since then.
 */
package ir.alrelix.mobile.model

class DirectCallBook {
    var current: DirectCall? = null
        private set
    private var ending: String? = null
    var sequence = 0L
        private set
    private val closed = linkedSetOf<String>()
    fun closing(id: String) = ending == id
    fun put(call: DirectCall, boundary: Long? = null): Boolean {
        if (call.id in closed) return false
        // A boundary is ignored for the call that is already current, so its own updates still
        // apply.
        if (boundary != null && boundary != sequence && current?.id != call.id) return false
        val previous = current
        // An equal revision gets through here, and an identical copy is then dropped at the
        // equality check below.
        if (previous?.id == call.id && call.revision < previous.revision) return false
        // A terminal update closes the call even when it is not current and returns true.
        if (call.terminal) {
            close(call.id)
            return true
        }
        // Without a boundary, a different call replaces the current one only if it was created
        // later.
        if (previous != null && previous.id != call.id && call.createdAt <= previous.createdAt && boundary == null) return false
        if (previous?.id != call.id) {
            // The replaced call's id is retired, so its later updates are rejected.
            previous?.let { remember(it.id) }
            ending = null
        }
        if (previous == call) return false
        current = call
        sequence++
        return true
    }

    fun beginEnd(id: String): Boolean {
        val active = current
        if (active?.id != id) return false
        ending = id
        sequence++
        return true
    }

    fun close(id: String) {
        remember(id)
        if (current?.id == id) {
            current = null
            ending = null
        }
        sequence++
    }

    /**
     * For example, a boundary of 3 with sequence at 4 returns false and leaves the call in place.
     */
    fun empty(boundary: Long): Boolean {
        if (boundary != sequence) return false
        current?.let { remember(it.id) }
        current = null
        ending = null
        sequence++
        return true
    }

    // Keeps at most 256 closed call ids, dropping the oldest first.
    private fun remember(id: String) {
        closed += id
        while (closed.size > 256) closed -= closed.first()
    }
}
