/*
 * Per-owner toggles for incoming call alerts and their previews.
 */
package ir.alrelix.mobile.notifications

data class CallAlertPreference(
    val incoming: Boolean = true,
    val previews: Boolean = true,
)
