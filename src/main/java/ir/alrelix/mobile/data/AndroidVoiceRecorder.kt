/*
 * Records mono AAC voice notes into an MPEG-4 file, then checks the finished file. Recorder work
 * runs on one dedicated HandlerThread through a coroutine dispatcher. Callers start, may poll
 * amplitude, stop to validate the output, and finally release, which ends the thread and blocks
 * any later start.
 */
package ir.alrelix.mobile.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher

class AndroidVoiceRecorder(
    private val context: Context,
) : VoiceRecorder {
    private val thread = HandlerThread("ZandVoiceNote").apply { start() }
    /**
     * Turns the thread's looper into a dispatcher, so each withContext block below runs one at a
     * time on that thread.
     */
    private val dispatcher = Handler(thread.looper).asCoroutineDispatcher()
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var released = false
    private var limited = false

    override suspend fun start(
        output: File,
        event: (VoiceRecorderEvent) -> Unit,
    ): Unit = withContext(dispatcher) {
        // Only release clears recorder, so each instance can start once, and never after release.
        check(!released && recorder == null)
        // API 31 and later use the context constructor; older versions use the deprecated one.
        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        recorder = created
        this@AndroidVoiceRecorder.output = output
        created.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            setAudioSamplingRate(48_000)
            setAudioEncodingBitRate(96_000)
            // Limits are 300,000 ms and 8 MiB; reaching either fires the info listener.
            setMaxDuration(300_000)
            setMaxFileSize(8L * 1024 * 1024)
            setOutputFile(output.absolutePath)
            setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) {
                    limited = true
                    event(VoiceRecorderEvent.LIMIT)
                }
            }
            setOnErrorListener { _, _, _ -> event(VoiceRecorderEvent.ERROR) }
            prepare()
            start()
        }
    }

    /**
     * Reports 0 when no recorder exists.
     */
    override suspend fun amplitude(): Int = withContext(dispatcher) { recorder?.maxAmplitude ?: 0 }

    override suspend fun stop(): Unit = withContext(dispatcher) {
        try {
            checkNotNull(recorder).stop()
        } catch (e: RuntimeException) {
            // A failed stop is tolerated only after the recorder hit its duration or size limit.
            if (!limited) throw e
        }
        val file = checkNotNull(output)
        // Rejects a missing file, or one outside 1 byte to 8 MiB (8,388,608 bytes), the same size
        // cap set in start.
        if (!file.isFile || file.length() !in 1L..8L * 1024 * 1024) {
            throw IllegalStateException("Check failed.")
        }
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(file.absolutePath)
            val millis = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Accepts 800 to 301,000 ms, one second above the duration cap; a missing or
            // unparsable duration becomes 0 and fails, as does no audio or any video.
            if (millis !in 800L..301_000L ||
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes" ||
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
            ) throw IllegalStateException("Check failed.")
        } finally {
            metadata.release()
        }
    }

    override suspend fun release() {
        // Skips the thread hop once released; the flag is checked again on the dispatcher thread.
        if (released) return
        withContext(dispatcher) {
            if (!released) {
                released = true
                try {
                    recorder?.setOnInfoListener(null)
                    recorder?.setOnErrorListener(null)
                    recorder?.release()
                } finally {
                    recorder = null
                    // Done in finally, so the thread quits even if releasing the recorder throws.
                    thread.quitSafely()
                }
            }
        }
    }
}
