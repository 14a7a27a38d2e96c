/*
 * Suspending recorder that writes to a file and reports LIMIT or ERROR through a callback.
 */
package ir.alrelix.mobile.data

import java.io.File

interface VoiceRecorder {
    suspend fun start(output: File, event: (VoiceRecorderEvent) -> Unit)
    suspend fun stop()
    suspend fun release()
    suspend fun amplitude(): Int
}
