/*
 * Holds a video track id and whether it comes from screen sharing.
 */
package ir.alrelix.mobile.media

data class VideoCandidate(val id: String, val screenShare: Boolean)
