/*
 * Pairs a lazy info lookup with a stream opener; toString shows nothing.
 */
package ir.alrelix.mobile.model

import java.io.InputStream

class PostMediaSource(val info: () -> PostMediaInfo, val open: () -> InputStream) {
    override fun toString() = "PostMediaSource(redacted)"
}
