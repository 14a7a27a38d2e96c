/*
 * Declares an API origin and a route lookup that may return null.
 */
package ir.alrelix.mobile.network

interface ApiAuthority {
    val origin: String
    fun resolve(route: String): String?
}
