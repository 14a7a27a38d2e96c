/*
 * Suspends for good feeding call-state values to the dock; only cancellation ends it.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.watchCallState(): Nothing = app.callState.collect(
    CallStateCollector(this)
)
