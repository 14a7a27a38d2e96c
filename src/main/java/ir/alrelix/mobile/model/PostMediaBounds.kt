/*
 * Copies a media source into an output stream, enforcing a byte limit and hashing exactly what it
 * writes. It reads 32 KiB chunks, calls guard before each read and write so the caller can abort,
 * and reports the running total through progress. It returns the byte count with a lowercase hex
 * SHA-256.
 */
package ir.alrelix.mobile.model

import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

object PostMediaBounds {
    fun copy(source: PostMediaSource, info: PostMediaInfo, output: OutputStream, limit: Long, guard: () -> Unit, progress: (Long) -> Unit = {}): Pair<Long, String> {
        require(limit in 1..175_112_192L)
        if (info.size != -1L) require(info.size in 1..limit) {
            "Choose up to 4 media files, 167 MB total."
        }
        guard()
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        source.open().use {
            val buffer = ByteArray(32 * 1024)
            while (true) {
                guard()
                val read = it.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                copied += read
                // A chunk that pushes the total past limit or past a known declared size throws
                // before it is written.
                if (copied > limit || info.size >= 0L && copied > info.size) {
                    throw IOException("Selected media exceeds its size limit.")
                }
                guard()
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                progress(copied)
            }
        }
        // With a declared size of 1000 and 900 bytes read, this throws; when the size is unknown
        // (-1), only empty input is rejected.
        if (copied == 0L || info.size >= 0L && copied != info.size) {
            throw IOException("Selected media changed or is empty. Select it again.")
        }
        guard()
        return copied to digest.digest().joinToString("") { "%02x".format(it) }
    }
}
