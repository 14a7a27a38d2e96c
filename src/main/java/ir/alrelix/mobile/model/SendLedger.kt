/*
 * Holds one pending send: attempt reuses the stored attempt and its id when room, epoch,
 * membership, text and context all match, and otherwise makes a new random id and replaces it;
 * acknowledged clears it only when the id matches.
 */
package ir.alrelix.mobile.model

import java.util.UUID

class SendLedger {
    data class Attempt(val roomId: String, val epoch: String, val membership: Long, val text: String, val id: String, val context: String = "")
    private var current: Attempt? = null

    fun attempt(roomId: String, epoch: String, membership: Long, text: String, context: String = ""): Attempt {
        val existing = current
        if (existing != null && existing.roomId == roomId && existing.epoch == epoch && existing.membership == membership && existing.text == text && existing.context == context) return existing
        val next = Attempt(roomId, epoch, membership, text, UUID.randomUUID().toString(), context)
        current = next
        return next
    }

    fun acknowledged(id: String) { if (current?.id == id) current = null }

    fun clear() { current = null }
}
