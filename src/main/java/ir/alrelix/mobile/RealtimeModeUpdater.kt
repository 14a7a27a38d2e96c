package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

private class RealtimeModeUpdater(private val application: NativeApplication) : FlowCollector<Unit> {
    /**
     * Recomputes the realtime mode on each emission; the Unit carries no data.
     */
    override suspend fun emit(value: Unit) = application.updateRealtimeMode()
}
