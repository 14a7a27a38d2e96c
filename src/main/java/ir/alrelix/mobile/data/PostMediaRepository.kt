/*
 * Holds up to four prepared media attachments for a post, tied to one account, and publishes each
 * change as an immutable snapshot through a StateFlow. A pick starts with beginPick and ends with
 * picked or selectionError. picked launches a coroutine that prepares the sources one by one under
 * a shared byte budget, then commits them all together or discards them all. setAccount, clear and
 * cancelPreparation bump a generation counter, so an in-flight job's later writes and progress
 * updates are ignored.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.PreparedPostMedia
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PostMediaRepository(
    private val scope: CoroutineScope,
    private val prepare: suspend (PostMediaSource, Long, () -> Boolean, (Long) -> Unit) -> PreparedPostMedia,
    private val discard: (PreparedPostMedia) -> Unit,
) {
    private val mutable = MutableStateFlow(PostMediaSnapshot())
    val state: StateFlow<PostMediaSnapshot> = mutable.asStateFlow()
    @Volatile private var account: SessionRecord? = null
    /**
     * Each job captures a ticket from this counter and may write state only while the ticket still
     * equals it and the account is unchanged.
     */
    @Volatile private var generation = 0L
    private var job: Job? = null

    fun setAccount(next: SessionRecord?) {
        // A matching token and userId (including null to null) keeps the media and only refreshes
        // the record; any other change cancels preparation and drops all media first.
        if (account?.token == next?.token && account?.userId == next?.userId) {
            account = next
        } else {
            clear()
            account = next
        }
    }

    private fun owns(ticket: Long, actor: SessionRecord): Boolean =
        ticket == generation && account?.token == actor.token && account?.userId == actor.userId

    /**
     * Returns false without changing state while another pick, preparation or lock is active, or
     * when four items are already attached.
     */
    fun beginPick(): Boolean {
        val value = mutable.value
        if (account == null || value.preparing || value.picking ||
            value.locked || value.items.size >= 4) return false
        mutable.value = value.copy(picking = true, error = null)
        return true
    }

    fun selectionError() {
        if (mutable.value.picking) {
            mutable.value = mutable.value.copy(
                picking = false,
                error = "The file picker is unavailable. Try another document provider.",
            )
        }
    }

    fun picked(sources: List<PostMediaSource>) {
        val value = mutable.value
        val actor = account ?: return
        if (!value.picking) return
        mutable.value = value.copy(picking = false)
        if (sources.isEmpty()) return
        // With 3 items attached and 2 picked, 5 exceeds 4, so nothing is prepared and the existing
        // items stay.
        if (sources.size + value.items.size > 4) {
            mutable.value = mutable.value.copy(error = "Choose up to 4 media files. Your previous selection was kept.")
            return
        }
        val ticket = ++generation
        mutable.value = mutable.value.copy(preparing = true, bytes = 0, error = null)
        job = scope.launch {
            val before = value
            val added = mutableListOf<PreparedPostMedia>()
            var committed = false
            try {
                // running counts bytes already committed plus bytes added in this batch, so each
                // prepare call receives only the remaining budget; with 100,000,000 bytes
                // attached, the first source may use 75,112,192.
                var running = before.items.sumOf { it.size }
                sources.forEach { source ->
                    val baseline = running
                    // 175112192 bytes = 167 MB total limit
                    val media = prepare(
                        source,
                        175112192L - baseline,
                        { owns(ticket, actor) },
                        { bytes -> mutable.update { if (owns(ticket, actor)) it.copy(bytes = baseline - before.items.sumOf { a -> a.size } + bytes) else it } },
                    )
                    // Added before the ownership check so the finally block can discard it if this
                    // batch is abandoned.
                    added += media
                    ensureActive()
                    if (!owns(ticket, actor)) return@launch
                    running += media.size
                    // A failed require throws IllegalArgumentException, which the catch below
                    // reports as the size-limit message; duplicate ids on the next require get the
                    // same message.
                    require(running <= 175112192L)
                }
                if (!owns(ticket, actor)) return@launch
                val next = before.items + added
                require(next.map { it.id }.toSet().size == next.size)
                committed = true
                mutable.value = PostMediaSnapshot(items = next)
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not shown as an error; the finally block still
                // discards the prepared media.
                throw error
            } catch (error: Exception) {
                if (owns(ticket, actor)) mutable.value = before.copy(
                    picking = false,
                    error = if (error is IllegalArgumentException) "Choose up to 4 media files, 167 MB total."
                    else "Media could not be prepared. Choose a supported photo, video or audio file.",
                )
            } finally {
                if (!committed) added.forEach(discard)
                // When ownership was lost, this is skipped, because the code that bumped the
                // generation has already reset preparing itself.
                if (owns(ticket, actor)) mutable.value = mutable.value.copy(preparing = false)
            }
        }
    }

    fun cancelPreparation() {
        if (!mutable.value.preparing && !mutable.value.picking) return
        // Bumping first makes the job's callbacks and finally block stop writing, so the state
        // reset below is the only one applied.
        generation += 1
        job?.cancel()
        job = null
        mutable.value = mutable.value.copy(picking = false, preparing = false, bytes = 0, error = null)
    }

    fun remove(id: String) {
        val value = mutable.value
        if (value.preparing || value.picking || value.locked) return
        val removed = value.items.firstOrNull { it.id == id } ?: return
        mutable.value = value.copy(items = value.items - removed, error = null)
        // Discarded only after the snapshot stops listing it.
        discard(removed)
    }

    fun move(id: String, offset: Int) {
        val value = mutable.value
        // Only moves by one place, which swaps the item with its neighbour; any other offset is
        // ignored.
        if (value.preparing || value.picking || value.locked || offset !in setOf(-1, 1)) return
        val from = value.items.indexOfFirst { it.id == id }
        val to = from + offset
        if (from < 0 || to !in value.items.indices) return
        val next = value.items.toMutableList()
        Collections.swap(next, from, to)
        mutable.value = value.copy(items = next)
    }

    fun lock(): Boolean {
        val value = mutable.value
        if (value.preparing || value.picking) return false
        mutable.value = value.copy(locked = true, error = null)
        return true
    }

    fun clear() {
        generation += 1
        job?.cancel()
        job = null
        // Every committed item is discarded before the snapshot resets to its defaults.
        mutable.value.items.forEach(discard)
        mutable.value = PostMediaSnapshot()
    }
}
