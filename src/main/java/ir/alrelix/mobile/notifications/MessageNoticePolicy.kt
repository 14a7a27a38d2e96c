/*
 * True only if expected equals current, visible is set and sameSession holds.
 */
package ir.alrelix.mobile.notifications

internal fun messageNoticeNavigationCurrent(
    expected: Long,
    current: Long,
    visible: Boolean,
    sameSession: Boolean,
): Boolean = expected == current && visible && sameSession
