package ir.alrelix.mobile.model

import java.net.URI
import java.net.URLDecoder

/** Same-origin password-reset URL parsing. */
object ResetLink {
    /**
     * Extract only a valid same-origin fragment token.
     * @param link unverified user text.
     * @param origin configured server origin.
     * @return token, or null when the link does not match the expected shape.
     */
    fun token(link: String, origin: String): String? = runCatching {
        val site = URI(origin)
        val url = URI(link)
        // Scheme, host and port must equal the origin's exactly; an omitted port (-1) does not
        // match an explicit one.
        require(
            url.scheme == site.scheme && url.host == site.host && url.port == site.port &&
                url.rawUserInfo == null && url.rawQuery == null && url.rawPath == "/reset-password",
        )
        val fragment = url.rawFragment ?: return null
        // Only a single token parameter is accepted.
        require(fragment.startsWith("token=") && '&' !in fragment)
        // Decoding runs before the character check, so percent-encoded text must decode into the
        // allowed set.
        val value = URLDecoder.decode(fragment.substringAfter('='), "UTF-8")
        value.takeIf { it.matches(Regex("[A-Za-z0-9._-]{16,512}")) }
    }.getOrNull()
}
