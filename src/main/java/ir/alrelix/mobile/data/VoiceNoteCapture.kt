package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.VoiceNote
import ir.alrelix.mobile.model.VoiceNoteFiles
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs one voice capture at a time and publishes its progress as state. A capture ends in one of
 * two ways: it is handed to accept, or its file is discarded.
 */
class VoiceNoteCapture(
    private val scope: CoroutineScope,
    private val files: VoiceNoteFiles,
    /** Whether the given boundary is still owned; an unowned capture is discarded. */
    private val owns: (AttachmentScope) -> Boolean,
    /** Whether capture may start or continue; when it turns false a running capture is finished. */
    private val allowed: () -> Boolean,
    private val accept: (AttachmentScope, File, Long) -> Boolean,
    private val clock: () -> Long,
    /** Built only after [allowed] passes, so a forbidden capture never constructs a recorder. */
    private val factory: () -> VoiceRecorder,
) {
    private class Capture(
        val boundary: AttachmentScope,
    ) {
        var recorder: VoiceRecorder? = null
        var output: File? = null
        var started: Long? = null
        var ending = false

        // Discard by default.
        var keep = false
    }

    private val lock = Mutex()
    private var active: Capture? = null
    private var meter: Job? = null

    private val mutable = MutableStateFlow(VoiceCaptureState())
    val state: StateFlow<VoiceCaptureState> = mutable.asStateFlow()

    fun start(boundary: AttachmentScope): Boolean {
        // One active capture, only for an owned and allowed DM boundary.
        if (active != null || boundary.kind != "dm" || !owns(boundary) || !allowed()) {
            return false
        }
        val capture = Capture(boundary)
        active = capture
        mutable.value = VoiceCaptureState(phase = VoiceCapturePhase.STARTING, boundary = boundary)
        scope.launch {
            lock.withLock {
                // If complete() already ran for this capture while it waited for the lock, the
                // cleanup is done and nothing is left to start.
                if (active !== capture) return@launch
                try {
                    // The capture may have ended or lost its boundary while waiting for the lock.
                    // Recheck before touching the microphone.
                    if (capture.ending || !owns(boundary) || !allowed()) {
                        complete(capture)
                        return@launch
                    }
                    val output = files.create()
                    capture.output = output
                    val recorder = factory()
                    capture.recorder = recorder
                    recorder.start(output) { event ->
                        scope.launch {
                            // Recorder events are relaunched in scope and dropped once the capture
                            // is ending or has been replaced, so a late event cannot end a newer
                            // capture.
                            if (active === capture && !capture.ending) {
                                // Reaching the limit keeps the recording; any other event discards it.
                                if (event == VoiceRecorderEvent.LIMIT) finish() else end(keep = false, error = "Recording stopped. Please try again.")
                            }
                        }
                    }
                    capture.started = clock()
                    // The capture may have been ended while the recorder was starting;
                    // complete() then stops and releases it.
                    if (capture.ending || !owns(boundary) || !allowed()) {
                        complete(capture)
                        return@launch
                    }
                    mutable.value =
                        VoiceCaptureState(phase = VoiceCapturePhase.RECORDING, boundary = boundary)
                    meter =
                        scope.launch {
                            // Polls every 200 ms. Losing ownership discards the capture, losing
                            // permission keeps it, and reaching the duration cap keeps it.
                            while (isActive && active === capture && !capture.ending) {
                                delay(200L)
                                if (active !== capture || capture.ending) break
                                if (!owns(boundary)) {
                                    end(keep = false)
                                    break
                                }
                                if (!allowed()) {
                                    finish()
                                    break
                                }
                                val elapsed = elapsed(capture)
                                // 300000 ms is five minutes, the same cap that elapsed() clamps
                                // to.
                                if (elapsed >= 300000L) {
                                    // Maximum duration reached.
                                    finish()
                                    break
                                }
                                val amp =
                                    lock.withLock {
                                        if (active === capture && !capture.ending) {
                                            runCatching {
                                                recorder.amplitude().coerceIn(
                                                    0,
                                                    32767,
                                                )
                                            }.getOrDefault(0)
                                        } else {
                                            0
                                        }
                                    }
                                // end() may have run while this loop waited for the lock.
                                // Rechecking keeps a stale level from overwriting the STOPPING
                                // state.
                                if (active === capture && !capture.ending) {
                                    mutable.value = mutable.value.copy(duration = elapsed, level = amp)
                                }
                            }
                        }
                } catch (cancel: CancellationException) {
                    // Stop/release/discard must finish even though this coroutine is already
                    // cancelling: cleanup suspends, which would otherwise throw at the first call.
                    withContext(NonCancellable) {
                        // A cancelled start never keeps a recording.
                        capture.keep = false
                        complete(capture)
                    }
                    throw cancel
                } catch (_: Exception) {
                    // complete() releases whatever was created before the failure and reports it.
                    capture.keep = false
                    complete(
                        capture,
                        problem = "Microphone recording could not start. Check microphone permission and try again.",
                    )
                }
            }
        }
        return true
    }

    /** Stop and keep the recording. */
    fun finish() = end(keep = true)

    /** Stop and discard the recording. */
    fun discard() = end(keep = false)

    /**
     * Rechecks the active capture: one whose boundary is no longer owned is discarded, one that
     * is no longer allowed is finished. Without a capture, a state left for an unowned boundary
     * is cleared.
     */
    fun invalidate() {
        val current = active
        if (current == null) {
            // Without an active capture, a FAILED state for a boundary that is no longer owned is
            // removed.
            val pending = mutable.value.boundary
            if (pending != null && !owns(pending)) {
                mutable.value = VoiceCaptureState()
            }
            return
        }
        if (!owns(current.boundary)) {
            end(keep = false)
        } else if (!allowed()) {
            finish()
        }
    }

    /** Dismiss a shown failure. No-op while a capture owns the state. */
    fun dismissError() {
        if (active == null) {
            mutable.value = VoiceCaptureState()
        }
    }

    private fun elapsed(capture: Capture): Long {
        val started = capture.started ?: return 0L
        // A clock that goes backwards gives 0, and the result never exceeds 300000.
        return (clock() - started).coerceIn(0L, 300000L)
    }

    /**
     * Marks the capture as ending synchronously, then completes it under the lock.
     */
    private fun end(
        keep: Boolean,
        error: String? = null,
    ) {
        val capture = active ?: return
        // Keep can only go from true to false here. A later finish() never rescues a capture that
        // is already being discarded.
        if (capture.ending) {
            // A discard overrides an in-flight keep.
            if (!keep) capture.keep = false
            return
        }
        // These flags are set before the lock is taken, so the meter and recorder events stop
        // acting on this capture right away.
        capture.ending = true
        capture.keep = keep
        meter?.cancel()
        meter = null
        mutable.value = mutable.value.copy(phase = VoiceCapturePhase.STOPPING, level = 0)
        scope.launch {
            lock.withLock { complete(capture, error) }
        }
    }

    /**
     * Stops an active recording without discarding it, so the microphone can be handed to a call.
     * Returns once the recorder has been stopped and released.
     */
    suspend fun releaseForCall() {
        val capture = active ?: return
        // An earlier discard stays a discard. Otherwise the recording is kept.
        if (!capture.ending) capture.keep = true
        capture.ending = true
        meter?.cancel()
        meter = null
        mutable.value = mutable.value.copy(phase = VoiceCapturePhase.STOPPING, level = 0)
        // If the complete() launched by end() gets there first, this call returns early, because
        // active is already cleared.
        lock.withLock { complete(capture) }
    }

    private suspend fun complete(
        capture: Capture,
        problem: String? = null,
    ) {
        // Guards against running twice, since end(), releaseForCall() and start() may all try to
        // complete the same capture.
        if (active !== capture) return
        meter?.cancel()
        meter = null
        val elapsed = elapsed(capture)
        var problem: String? = problem
        var recorded = true
        try {
            // A recorder that never started is not stopped, and nothing was recorded.
            if (capture.started == null) recorded = false else capture.recorder?.stop()
        } catch (_: Exception) {
            // A failed stop leaves no usable recording.
            recorded = false
        } finally {
            // Always release, even while cancelling.
            withContext(NonCancellable) { runCatching { capture.recorder?.release() } }
        }

        val output = capture.output
        var kept = false
        // A recording is only handed to accept when it was asked to be kept, its boundary is still
        // owned and nothing failed earlier.
        if (capture.keep && owns(capture.boundary) && problem == null) {
            // A failing accept counts as not kept.
            if (recorded && output != null && VoiceNote.valid(elapsed, output.length())) {
                kept = runCatching { accept(capture.boundary, output, elapsed) }.getOrDefault(false)
            }
            // A capture that never started gets no message of its own. Any problem comes from the
            // caller instead.
            if (!kept && capture.started != null) {
                problem =
                    if (elapsed < 800L) {
                        "Recording was too short. Record for at least one second."
                    } else {
                        "Recording could not be kept. Your text draft is unchanged. Please try again."
                    }
            }
        }
        // Anything not kept is removed.
        if (!kept) output?.let(files::discard)
        // Cleared before the new state is published, so dismissError() and start() treat the
        // capture as gone.
        active = null
        mutable.value =
            if (problem != null && owns(capture.boundary)) {
                VoiceCaptureState(phase = VoiceCapturePhase.FAILED, boundary = capture.boundary, error = problem)
            } else {
                // A failure is only shown while its boundary is still owned.
                VoiceCaptureState()
            }
    }
}
