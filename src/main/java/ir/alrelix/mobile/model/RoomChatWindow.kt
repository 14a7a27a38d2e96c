/*
 * Holds the messages of one room's current conversation epoch, keyed by message id and capped at
 * limit by sequence. enter and leave reset everything, snapshot installs a conversation cycle with
 * its messages, and append adds single live messages. reactions and removeFile then patch rows in
 * place. Retired epochs, removed file ids and removed-attachment message ids are kept in bounded,
 * insertion-ordered sets so late or replayed events can still be rejected or cleaned.
 */
package ir.alrelix.mobile.model

class RoomChatWindow(
    private val limit: Int = 120,
) {
    var conversation: Conversation? = null
        private set
    /**
     * Goes up by one on every enter or leave, including re-entering the same room.
     */
    var membership: Long = 0
        private set
    var roomId: String = ""
        private set

    /**
     * Epochs replaced by a newer cycle; a snapshot for any of them is refused.
     */
    private val retired = LinkedHashSet<String>()
    private val rows = LinkedHashMap<String, ChatMessage>()
    private val removedFiles = LinkedHashSet<String>()
    private val removedTargets = LinkedHashSet<String>()

    init {
        // A limit outside 1..500 throws IllegalArgumentException at construction.
        require(limit in 1..500)
    }

    fun enter(id: String) {
        membership += 1
        roomId = id
        conversation = null
        retired.clear()
        rows.clear()
        removedFiles.clear()
        removedTargets.clear()
    }

    /**
     * Leaving sets roomId blank, which makes snapshot refuse all input until enter is called
     * again.
     */
    fun leave() = enter("")

    fun snapshot(
        id: String,
        cycle: Conversation,
        list: List<ChatMessage>,
    ): Boolean {
        // Rejects data for another room, when no room is entered, or for a retired epoch.
        if (id != roomId || roomId.isBlank() || cycle.epoch in retired) return false
        conversation?.let { current ->
            if (current.epoch != cycle.epoch) {
                // An older conversation cycle never replaces a newer one.
                if (cycle.startedAt < current.startedAt) return false
                retired += current.epoch
                // LinkedHashSet keeps insertion order, so first() is the oldest epoch and at most
                // 32 are remembered.
                while (retired.size > 32) retired.remove(retired.first())
                // Rows and removal marks belong to the old epoch and are dropped with it.
                rows.clear()
                removedFiles.clear()
                removedTargets.clear()
            }
        }
        conversation = cycle
        // Messages of any other epoch in the list are ignored.
        list.filter { it.epoch == cycle.epoch }.forEach { put(it) }
        trim()
        return true
    }

    fun append(id: String, message: ChatMessage): Boolean {
        if (id != roomId || conversation?.epoch != message.epoch) return false
        put(message)
        trim()
        return true
    }

    private fun put(message: ChatMessage) {
        // Merges an incoming copy of a message with the one already held, then applies known
        // attachment removals before storing.
        val retained = rows[message.id]
        // Keep reactions already held when they are newer than the incoming ones.
        val candidate =
            if (retained != null && retained.reactionRevision > message.reactionRevision) {
                message.copy(
                    reactions = retained.reactions,
                    reactionRevision = retained.reactionRevision,
                )
            } else {
                message
            }
        val cleaned =
            if (candidate.fileId in removedFiles) {
                candidate.copy(fileId = null, attachmentRemoved = true)
            } else {
                candidate
            }
        if (cleaned.attachmentRemoved) {
            removedTargets += cleaned.id
            // Drops the oldest marks beyond 200.
            while (removedTargets.size > 200) removedTargets.remove(removedTargets.first())
        }
        val displayed =
            if (cleaned.reply?.id in removedTargets) {
                cleaned.copy(
                    reply = cleaned.reply?.copy(text = "Attachment removed"),
                )
            } else {
                cleaned
            }
        rows[message.id] = displayed
    }

    fun reactions(
        room: String,
        epoch: String,
        id: String,
        reactions: List<RoomReaction>,
        revision: Long,
    ): Boolean {
        // Revisions must be positive and rise strictly, so a replayed or equal revision changes
        // nothing.
        if (room != roomId || epoch != conversation?.epoch || revision <= 0) return false
        val retained = rows[id] ?: return false
        if (revision <= retained.reactionRevision) return false
        rows[id] = retained.copy(reactions = reactions, reactionRevision = revision)
        return true
    }

    /**
     * Remembers the file id even when no held message uses it, so later messages are cleaned by
     * put.
     */
    fun removeFile(room: String, id: String): Boolean {
        if (room != roomId || !PostFields.validId(id)) return false
        removedFiles += id
        while (removedFiles.size > 200) removedFiles.remove(removedFiles.first())
        val impacted = rows.values.filter { it.fileId == id }.map { it.id }.toSet()
        removedTargets += impacted
        while (removedTargets.size > 200) removedTargets.remove(removedTargets.first())
        // Iterates a copy so writing rows back during the loop cannot disturb the iteration.
        rows.toMap().forEach { (key, row) ->
            val cleaned =
                when {
                    key in impacted -> row.copy(fileId = null, attachmentRemoved = true)
                    row.reply?.id in impacted ->
                        row.copy(
                            reply = row.reply?.copy(text = "Attachment removed"),
                        )
                    else -> row
                }
            rows[key] = cleaned
        }
        // True only if at least one held message carried the file.
        return impacted.isNotEmpty()
    }

    fun messages(): List<ChatMessage> = rows.values.sortedBy { it.sequence }

    private fun trim() {
        val ordered = messages()
        // With limit 120 and 125 rows, the 5 with the lowest sequence are removed.
        ordered.take((ordered.size - limit).coerceAtLeast(0)).forEach { rows.remove(it.id) }
    }
}
