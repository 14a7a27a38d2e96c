/*
 * Resolves a reference into an absolute /uploads/ URL on the authority's own scheme, host and
 * port. It rejects user info, queries, fragments, dot segments, double slashes and disallowed
 * characters with IllegalArgumentException.
 */
package ir.alrelix.mobile.network

import java.net.URI

internal object ImageReference {
  fun resolve(authority: ApiAuthority, reference: String): String {
    require(reference.length in 1..2048)
    require(reference.none { it.code <= 0x20 || it == '\\' || it.code == 0x7F })
    val origin = URI(authority.origin)
    // Relative /uploads/ references get the origin prefixed, and all others must already be
    // absolute.
    val uri = if (reference.startsWith("/uploads/")) URI(authority.origin + reference) else URI(reference)
    require(uri.scheme == origin.scheme && uri.host == origin.host && uri.port == origin.port)
    require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
    val path = uri.rawPath.orEmpty()
    require(path.startsWith("/uploads/"))
    require(path.matches(Regex("[A-Za-z0-9_./-]+")))
    require("//" !in path)
    require(uri.path.split('/').none { it == "." || it == ".." })
    return uri.toASCIIString()
  }
}
