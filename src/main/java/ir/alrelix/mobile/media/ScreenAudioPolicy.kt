/*
 * A screen share is audible only when it is watched, unmuted and is the selected identity, and any
 * other source is always audible.
 */
package ir.alrelix.mobile.media

internal object ScreenAudioPolicy {
    fun audible(
        screen: Boolean, identity: String?, selected: String?,
        watching: Boolean, muted: Boolean,
    ): Boolean =
        if (screen) watching && !muted && identity != null && identity == selected
        else true
}
