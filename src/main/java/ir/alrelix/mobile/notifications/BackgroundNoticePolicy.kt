/*
 * Pure decision functions for background delivery: whether a session may keep its service, how
 * long to wait before reconnecting, which phase to display and where realtime work should run.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState

/**
 * A CHECKING status always passes, even for an unmatched record, so a restoration in progress
 * never stops the service; otherwise the record must belong to the expected owner.
 */
internal fun backgroundSessionMayContinue(
    expected: BackgroundNoticeOwner,
    status: SessionState.Status,
    record: SessionRecord?,
    profileReady: Boolean
) = status == SessionState.Status.CHECKING || (
    expected.matches(record) && (
        when (status) {
            SessionState.Status.UNREACHABLE -> true
            SessionState.Status.SIGNED_IN -> profileReady
            SessionState.Status.SIGNED_OUT,
            SessionState.Status.CHECKING,
            SessionState.Status.CHALLENGE -> false
        }
        )
    )

/**
 * Doubles the previous delay with a 5 s floor and a 60 s cap: 0 gives 5000, 5000 gives 10000, and
 * 40000 gives 60000.
 */
internal fun backgroundRetryDelay(previous: Long) = if (previous < 5_000L) {
    5_000L
} else {
    (previous * 2).coerceAtMost(60_000L)
}

internal fun backgroundNoticePhase(
    restoring: Boolean,
    connected: Boolean,
    network: Boolean,
    batteryRestricted: Boolean
) = when {
    restoring -> BackgroundNoticePhase.STARTING
    batteryRestricted -> BackgroundNoticePhase.BATTERY_PAUSED
    !network -> BackgroundNoticePhase.OFFLINE
    connected -> BackgroundNoticePhase.CONNECTED
    else -> BackgroundNoticePhase.RECONNECTING
}

internal fun backgroundRealtimeMode(
    running: Boolean,
    visible: Boolean,
    inRoom: Boolean,
    hasMedia: Boolean,
    outgoingCall: Boolean,
    sharingActivity: Boolean,
    managed: Boolean = true
): AccountRealtimeMode = when {
    visible || inRoom || hasMedia || outgoingCall || sharingActivity -> AccountRealtimeMode.APP
    running -> AccountRealtimeMode.NOTIFICATIONS
    managed -> AccountRealtimeMode.PAUSED
    else -> AccountRealtimeMode.APP
}
