/*
 * Joins an origin and an /api/ route into one ASCII URI. It throws IllegalArgumentException if
 * backslashes, line breaks, user info, fragments or dot segments could move the path outside
 * /api/.
 */
@file:JvmName("StageAuthorityKt")

package ir.alrelix.mobile.network

import java.net.URI

internal fun apiRoute(origin: String, route: String): String {
    require(route.startsWith("/api/") && !route.contains('\\') && route.none { it == '\r' || it == '\n' })
    val uri = URI(origin + route)
    // uri.path is decoded, so "/api/%2E%2E/x" yields a ".." segment and is rejected.
    require(uri.rawUserInfo == null && uri.rawFragment == null && uri.path.startsWith("/api/") && !uri.path.contains('\\') && uri.path.split('/').none { it == "." || it == ".." })
    return uri.toASCIIString()
}
