/*
 * Produces the media WebSocket URL. A non-blank configured value is trimmed and validated;
 * otherwise the URL is derived from an HTTPS API origin that has only a root path. Validation
 * admits only wss to the listed domain or its subdomains, on the default port or 443, with no
 * credentials, query or fragment.
 */
package ir.alrelix.mobile.media

import java.net.URI

import kotlin.collections.setOf

object PhoneMediaEndpoint {
    // Fixed endpoint that bypasses resolution and validation when non-empty.
    private const val OVERRIDE_URL = ""

    fun resolve(configured: String?, apiOrigin: String): String {
        if (OVERRIDE_URL.isNotEmpty()) return OVERRIDE_URL
        if (configured?.isNotBlank() == true) return validate(configured.trim())
        val api = URI(apiOrigin); require(api.scheme == "https" && api.rawUserInfo == null && api.rawQuery == null && api.rawFragment == null)
        require(api.rawPath.isNullOrEmpty() || api.rawPath == "/")
        // The API port is kept, so an origin on port 8443 yields a URL that validate then rejects.
        val media = URI("wss", null, api.host, api.port, "/livekit", null, null).toASCIIString()
        return validate(media)
    }

    fun validate(value: String): String {
        if (OVERRIDE_URL.isNotEmpty() && value == OVERRIDE_URL) return value
        val uri = URI(value); val host = uri.host?.lowercase().orEmpty()
        require(uri.scheme == "wss" && (host == "voiceapp.example" || host.endsWith(".voiceapp.example"))) { "Untrusted Example voice endpoint" }
        require(uri.port in setOf(-1, 443) && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        // Only an empty path, root or /livekit with or without a trailing slash passes.
        require(uri.rawPath.isNullOrEmpty() || uri.rawPath in setOf("/", "/livekit", "/livekit/"))
        return uri.toASCIIString()
    }
}
