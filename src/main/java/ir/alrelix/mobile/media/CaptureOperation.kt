package ir.alrelix.mobile.media

import kotlinx.coroutines.Job

/**
 * The screen capture's operations: each start or change reads the revision first and checks it is
 * still current before committing. stop moves the revision on and cancels the coroutines that are
 * still running an operation, so a stop can interrupt a start that waits for its first frame.
 * Callers finish their own job before stopping, so an operation never cancels itself. The system's
 * stop callback can arrive off the main thread, hence the lock.
 */
internal class CaptureOperation {
    private val jobs = mutableSetOf<Job>()

    @Volatile
    var revision = 0L
        private set

    @Synchronized
    fun track(job: Job?) {
        if (job != null) jobs += job
    }

    @Synchronized
    fun finish(job: Job?) {
        if (job != null) jobs -= job
    }

    fun current(revision: Long): Boolean = this.revision == revision

    fun stop() {
        val running = synchronized(this) {
            revision += 1
            jobs.toList().also { jobs.clear() }
        }
        running.forEach { it.cancel() }
    }
}
