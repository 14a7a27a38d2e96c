/*
 * Accepts only content-scheme URIs that have a non-blank authority.
 */
package ir.alrelix.mobile.model

object DocumentTarget {
    fun allowed(scheme: String?, authority: String?): Boolean =
        scheme == "content" && !authority.isNullOrBlank()
}
