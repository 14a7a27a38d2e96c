/*
 * Holds image bytes with their mime type, and toString hides both.
 */
package ir.alrelix.mobile.network

internal class ImagePayload(val bytes: ByteArray, val mime: String) {
  override fun toString(): String = "ImagePayload(redacted)"
}
