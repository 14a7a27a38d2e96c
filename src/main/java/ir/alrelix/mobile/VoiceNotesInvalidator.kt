/*
 * Invalidates the application's voice notes each time the collected Unit flow emits.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceNotesInvalidator<T>(
    private val application: NativeApplication,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        application.voiceNotes.invalidate()
    }
}
