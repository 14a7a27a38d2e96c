package ir.alrelix.mobile.network

import ir.alrelix.mobile.media.PhoneMediaEndpoint
import java.net.URI
import org.json.JSONObject

/**
 * The LiveKit server for a room join or direct call response: the response's livekitUrl when it
 * names one, otherwise the API host's /livekit.
 */
object RoomVoiceEndpoint {
    fun resolve(response: JSONObject, authority: ApiAuthority): String {
        val configured = (response.opt("livekitUrl") as? String)?.takeIf { it.isNotBlank() }
        // PhoneMediaEndpoint derives wss only from an https origin; the stage origin is plain http
        // on loopback, so its media server is the same host over ws.
        if (authority is StageAuthority) {
            return configured ?: URI(authority.origin).let { URI("ws", null, it.host, it.port, "/livekit", null, null).toASCIIString() }
        }
        return PhoneMediaEndpoint.resolve(configured, authority.origin)
    }
}
