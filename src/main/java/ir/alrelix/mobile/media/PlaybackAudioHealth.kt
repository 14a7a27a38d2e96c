/*
 * Records the latest playback read time and reports expiry after timeoutMs without a read.
 */
package ir.alrelix.mobile.media

import java.util.concurrent.atomic.AtomicLong

class PlaybackAudioHealth(startedAt: Long, private val timeoutMs: Long = 8_000L) {
    init { require(timeoutMs > 0) }
    private val lastRead = AtomicLong(startedAt)
    /**
     * maxOf keeps the time from moving backwards when calls arrive out of order.
     */
    fun read(now: Long) { lastRead.updateAndGet { maxOf(it, now) } }
    fun expired(now: Long) = now - lastRead.get() >= timeoutMs
}
