package ir.alrelix.mobile.media

import java.net.URI

/**
 * The lab counterpart of PhoneMediaEndpoint: the media server of a stage origin, plain ws on the
 * loopback host at /livekit, as RoomVoiceEndpoint derives it from a StageAuthority.
 */
object LabEndpoint {
    fun validate(value: String): String {
        val uri = URI(value)
        require(uri.scheme == "ws" && uri.host == "127.0.0.1" && uri.port in 1024..65535) { "Untrusted lab voice endpoint" }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        require(uri.rawPath in setOf("/livekit", "/livekit/"))
        return uri.toASCIIString()
    }
}
