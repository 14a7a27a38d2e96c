/*
 * Immutable status published to observers: whether the service runs, its phase, and any error
 * message.
 */
package ir.alrelix.mobile.notifications

internal data class BackgroundNoticeSnapshot(
    val running: Boolean = false,
    val phase: BackgroundNoticePhase = BackgroundNoticePhase.OFF,
    val error: String? = null
)
