package ir.alrelix.mobile.model

import java.io.InputStream

/** Sanitized deferred media source; no URI, nonce, or password is retained. */
data class ProfileMediaSource(val size: Long = -1L, val open: () -> InputStream) {
    /**
     * Overrides the generated toString so neither the size nor the open function is printed.
     */
    override fun toString() = "ProfileMediaSource(contents=redacted)"
}
