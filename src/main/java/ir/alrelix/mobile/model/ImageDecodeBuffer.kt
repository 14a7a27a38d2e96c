/*
 * Wraps still-image bytes directly, but copies animated bytes into a direct buffer flipped for
 * reading; the size must be 1 byte to 8 MiB.
 */
package ir.alrelix.mobile.model

import java.nio.Buffer
import java.nio.ByteBuffer

internal object ImageDecodeBuffer {
    fun from(bytes: ByteArray, animated: Boolean): ByteBuffer {
        require(bytes.size in 1..8 * 1024 * 1024)
        if (!animated) return ByteBuffer.wrap(bytes)
        return ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); (this as Buffer).flip() }
    }
}
