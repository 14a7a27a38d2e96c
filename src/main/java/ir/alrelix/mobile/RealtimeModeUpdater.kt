/*
 * Asks the application to update its realtime mode for every Unit it receives.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeModeUpdater(private val application: NativeApplication) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = application.updateRealtimeMode()
}
